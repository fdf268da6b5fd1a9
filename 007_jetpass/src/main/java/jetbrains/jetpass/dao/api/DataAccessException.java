/*
 * Unchecked exception the data access interfaces declare for failed writes; each constructor only
 * hands its message and cause to RuntimeException.
 */
package jetbrains.jetpass.dao.api;

public class DataAccessException extends RuntimeException {

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String messsage, Throwable throwable) {
        super(messsage, throwable);
    }

    public DataAccessException(Throwable throwable) {
        super(throwable);
    }

}
