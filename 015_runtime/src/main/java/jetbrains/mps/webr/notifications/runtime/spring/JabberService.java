/*
 * Sends a text to one or several Jabber user ids, optionally reporting each result to a listener.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

public interface JabberService {
  void send(String[] userIds, String message);

  void send(String userId, String message);

  void send(String[] userIds, String message, MessageSendListener listener);

  void send(String userId, String message, MessageSendListener listener);
}
