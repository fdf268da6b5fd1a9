/*
 * Default listener for mail sends: logs failures at error level and the recipients of a successful
 * send at debug level, through MailingServiceImpl's log.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

public class MailSendAdapter implements MessageSendListener {
  public void error(Exception exception) {
    if (MailingServiceImpl.log.isErrorEnabled()) {
      MailingServiceImpl.log.error("Error sending email.", exception);
    }
  }

  public void ok(String[] recipients) {
    if (MailingServiceImpl.log.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      for (String recepient : recipients) {
        builder.append("[").append(recepient).append("] ");
      }
      MailingServiceImpl.log.debug("Send mail notification to " + builder);
    }
  }
}
