/*
 * Unchecked exception that carries the login that would have been registered, kept next to the
 * message.
 */
package jetbrains.charisma.authentication;

/**
 * Thrown when a sign-in through another service would create a new user while registration is
 * disabled.
 */
public class NoUserRegistrationAllowedException extends RuntimeException {
  private String login;

  public NoUserRegistrationAllowedException(String message, String login) {
    super(message);
    this.login = login;
  }
}
