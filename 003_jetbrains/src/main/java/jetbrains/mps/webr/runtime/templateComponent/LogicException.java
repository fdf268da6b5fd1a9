/*
 * Unchecked exception with a message and an optional cause; the cause-only constructor reuses the
 * cause's message.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {

  public LogicException(String message) {
    super(message);
  }

  public LogicException(String message, Exception cause) {
    super(message, cause);
  }

  public LogicException(Exception e) {
    super(e.getMessage(), e);
  }
}
