/*
 * A checked base exception for remote service failures; the subclasses mark the permission and
 * validation kinds.
 */
package jetbrains.charisma.jira.plugin.exception;

public class RemoteException extends Exception {

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
