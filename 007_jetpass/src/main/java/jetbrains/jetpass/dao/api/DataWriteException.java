/*
 * A DataAccessException subtype for write failures, carrying a message and optionally a cause.
 */
package jetbrains.jetpass.dao.api;

public class DataWriteException extends DataAccessException {

    public DataWriteException(String message) {
        super(message);
    }

    public DataWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
