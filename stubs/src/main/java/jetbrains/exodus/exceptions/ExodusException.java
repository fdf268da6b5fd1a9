// Stand-in for the entity store library: base runtime exception of the store.
package jetbrains.exodus.exceptions;

public class ExodusException extends RuntimeException {
  public ExodusException() {
  }

  public ExodusException(String message) {
    super(message);
  }

  public ExodusException(String message, Throwable cause) {
    super(message, cause);
  }

  public ExodusException(Throwable cause) {
    super(cause);
  }

  public static RuntimeException toExodusException(Throwable e) {
    return e instanceof RuntimeException ? (RuntimeException) e : new ExodusException(e);
  }
}
