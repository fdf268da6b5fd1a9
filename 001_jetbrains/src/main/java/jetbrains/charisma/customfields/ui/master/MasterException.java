/*
 * Checked exception thrown by the wizard's step objects, such as apply and checkRemoved, when a
 * step cannot continue.
 */
package jetbrains.charisma.customfields.ui.master;

/**
 * A step of the custom field wizard cannot go on; the message is shown to the user.
 */
public class MasterException extends Exception {
  public MasterException(String message) {
    super(message);
  }
}
