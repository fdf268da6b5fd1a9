/*
 * The validation kind of remote failure; it adds no state beyond the message and the cause.
 */
package jetbrains.charisma.jira.plugin.exception;

public class RemoteValidationException extends RemoteException {

    public RemoteValidationException(String message) {
        super(message);
    }

    public RemoteValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
