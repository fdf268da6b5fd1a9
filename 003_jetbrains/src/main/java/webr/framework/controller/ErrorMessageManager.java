/*
 * Keeps a list of Message objects as an attribute of the request from BaseApplication.getRequest,
 * created on the first add or read. isEmpty and clearMessages never create it, and readers get a
 * copy. Each Severity carries a style class for display.
 */
package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages collected while a request is processed, shown to the user with the response. They live
 * in the current request.
 */
public class ErrorMessageManager {
  /**
   * The key is prefixed with the class name so it does not clash with other request attributes.
   */
  private static final String MESSAGES_ATTRIBUTE = ErrorMessageManager.class.getName() + ".messages";

  private ErrorMessageManager() {
  }

  public static void addMessage(String message, Severity severity, String inputName) {
    getOrCreateMessages().add(new Message(message, severity, inputName));
  }

  /**
   * Never creates the list, so it also answers true when there is no current request.
   */
  public static boolean isEmpty() {
    List<Message> messages = getMessagesOrNull();
    return messages == null || messages.isEmpty();
  }

  /**
   * Returns a copy, so adding or clearing while a caller iterates does not affect the caller's
   * list.
   */
  public static Iterable<Message> getMessages() {
    return new ArrayList<Message>(getOrCreateMessages());
  }

  /**
   * Empties the list in place rather than removing the attribute; without a request or a list it
   * does nothing.
   */
  public static void clearMessages() {
    List<Message> messages = getMessagesOrNull();
    if (messages != null) {
      messages.clear();
    }
  }

  private static List<Message> getMessagesOrNull() {
    HttpServletRequest request = BaseApplication.getRequest();
    return request == null ? null : (List<Message>) request.getAttribute(MESSAGES_ATTRIBUTE);
  }

  /**
   * Needs a current request. The list is stored on it at once, so later calls in the same request
   * share it.
   */
  private static List<Message> getOrCreateMessages() {
    List<Message> messages = getMessagesOrNull();
    if (messages == null) {
      messages = new ArrayList<Message>();
      BaseApplication.getRequest().setAttribute(MESSAGES_ATTRIBUTE, messages);
    }
    return messages;
  }

  public enum Severity {
    ERROR("error"),
    WARNING("warning"),
    INFO("info");

    private final String styleClass;

    Severity(String styleClass) {
      this.styleClass = styleClass;
    }

    public String getStyleClass() {
      return styleClass;
    }
  }

  public static class Message {
    private final String message;
    private final Severity severity;
    private final String inputName;
    /**
     * Set only through the four-argument constructor; addMessage always leaves it null.
     */
    private final String propertyName;

    public Message(String message, Severity severity, String inputName) {
      this(message, severity, inputName, null);
    }

    public Message(String message, Severity severity, String inputName, String propertyName) {
      this.message = message;
      this.severity = severity;
      this.inputName = inputName;
      this.propertyName = propertyName;
    }

    public String getMessage() {
      return message;
    }

    public Severity getSeverity() {
      return severity;
    }

    public String getInputName() {
      return inputName;
    }

    public String getPropertyName() {
      return propertyName;
    }
  }
}
