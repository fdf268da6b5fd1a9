/*
 * Callback receiving the recipient strings on success, or the failure exception.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

public interface MessageSendListener {

  void ok(String[] recipients);

  void error(Exception error);
}
