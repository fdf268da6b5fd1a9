/*
 * A DataAccessException for security violations, carrying a message and optionally the cause.
 */
package jetbrains.jetpass.dao.api;

public class SecurityViolationException extends DataAccessException {

    public SecurityViolationException(String message) {
        super(message);
    }

    public SecurityViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
