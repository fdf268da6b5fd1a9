/*
 * On every call, reads the enableSmtp flag from the notificationsConfig bean and checks the
 * recipient list. Only then does it build a MailMessageBuilder, using the mailingService bean, and
 * send the message. A change to the setting therefore takes effect on the next mail. Send failures
 * reach the adapter's error callback, which logs a warning naming the subject and the issue.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a mail about an issue (from a workflow rule) when mail is enabled in the notification
 * settings; otherwise the mail is dropped with a log line. Addresses may be lists separated by
 * commas or semicolons.
 */
public class SendingEmailController {
  protected static Log log = LogFactory.getLog(SendingEmailController.class);

  public SendingEmailController() {
  }

  public void trySendMail(final Entity issue, String fromPersonal, String fromEmail, String to, String cc, final String subject, String body) {
    Boolean enabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null);
    // A null flag counts as off, and a null or blank to list also stops the send. A null cc, by
    // contrast, is allowed further down.
    if (enabled == null || !(enabled) || to == null || to.trim().length() == 0) {
      if (log.isInfoEnabled()) {
        log.info("Mail \"" + subject + "\" to " + to + " is not sent: mail is disabled or has no recipient");
      }
      return;
    }
    MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
      public void error(Exception exception) {
        // The adapter's own error handling runs first, then the warning. A null issue leaves the
        // id part of the message empty.
        super.error(exception);
        if (log.isWarnEnabled()) {
          log.warn("Can't send mail \"" + subject + "\" about issue " + (issue == null ? "" : issue.toIdString()), exception);
        }
      }
    });
    builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
    builder.setFrom(fromEmail, fromPersonal);
    for (String address : to.split("[,;]")) {
      if (address.trim().length() > 0) {
        builder.addTo(address.trim(), null);
      }
    }
    if (cc != null) {
      for (String address : cc.split("[,;]")) {
        if (address.trim().length() > 0) {
          builder.addCc(address.trim(), null);
        }
      }
    }
    builder.setSubject(subject);
    builder.setText(body, false);
    builder.send();
  }
}
