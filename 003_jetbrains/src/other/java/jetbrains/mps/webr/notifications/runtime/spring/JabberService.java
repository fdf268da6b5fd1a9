/*
 * Sends a text message to one Jabber user or to several.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

public interface JabberService {
  void send(String[] usersIds, String message);

  void send(String user, String message);
}
