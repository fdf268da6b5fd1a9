/*
 * Default listener for Jabber sends: logs failures at error level and successful recipients at
 * debug level, through JabberServiceImpl's shared log.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

public class JabberSendAdapter implements MessageSendListener {
  public void error(Exception exception) {
    if (JabberServiceImpl.log.isErrorEnabled()) {
      JabberServiceImpl.log.error("Error sending jabber message.", exception);
    }
  }

  public void ok(String[] recipients) {
    if (JabberServiceImpl.log.isDebugEnabled()) {
      // The recipient list is only built when debug logging is on.
      StringBuilder builder = new StringBuilder();
      for (String recepient : recipients) {
        builder.append("[").append(recepient).append("] ");
      }
      JabberServiceImpl.log.debug("Send jabber notification to " + builder);
    }
  }
}
