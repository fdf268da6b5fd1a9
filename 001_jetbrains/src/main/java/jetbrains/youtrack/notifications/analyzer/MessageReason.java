/*
 * Holds one fixed message; toString returns the same text, so a template printing the object
 * directly shows the message.
 */
package jetbrains.youtrack.notifications.analyzer;

/**
 * The reason of a notification given as a ready message rather than by watch rules; templates show
 * it as text.
 */
public class MessageReason {
  private final String message;

  public MessageReason(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public String toString() {
    return message;
  }
}
