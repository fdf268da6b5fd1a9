/*
 * Checked exception that resolveUser throws when it would have to create a local user but
 * UserImpl.canBeCreatedManually() forbids it.
 */
package jetbrains.youtrack.jetpass.login;

public class LicenseLimitationExceededException extends Exception {
  public LicenseLimitationExceededException() {
  }
}
