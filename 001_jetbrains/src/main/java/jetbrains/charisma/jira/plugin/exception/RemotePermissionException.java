/*
 * The permission kind of remote failure; a catch of RemoteException also catches it, so it must be
 * caught first.
 */
package jetbrains.charisma.jira.plugin.exception;

public class RemotePermissionException extends RemoteException {

    public RemotePermissionException(String message) {
        super(message);
    }

    public RemotePermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
