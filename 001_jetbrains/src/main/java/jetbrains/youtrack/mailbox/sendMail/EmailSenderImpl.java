/*
 * Sends mail through the mailingService bean using MailMessageBuilder. sendMail writes a message
 * about an issue: it builds a To header, an optional Cc header and, when a SeenMessage is linked
 * to that issue, an In-Reply-To header that points at that message's id. It also appends the new
 * Message-ID to the SeenMessage's relatedIds. sendAdminMail writes to one admin user, with a body
 * rendered from the workflow failure template that shows the limit and the next reset time in the
 * admin's time zone.
 */
package jetbrains.youtrack.mailbox.sendMail;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.EmailSender;
import jetbrains.charisma.persistent.WorkflowFailure_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.joda.time.format.DateTimeFormat;

public class EmailSenderImpl implements EmailSender {
  public EmailSenderImpl() {
  }

  @Override
  public void sendMail(Entity relatedIssue, String fromPersonal, String fromEmail, String email, String cc, String subject, String body) {
    Map<String, String> headers = MapSequence.fromMap(new HashMap<String, String>());
    // Generated once, so the same value serves as the Message-ID header and is appended to
    // relatedIds below.
    String id = SendNotificationJob.generateIssueId();
    MapSequence.fromMap(headers).put("To", email);
    // A null or empty cc adds no Cc header at all.
    if (cc != null && cc.length() > 0) {
      MapSequence.fromMap(headers).put("Cc", cc);
    }
    // Only the first SeenMessage linked to the issue is used. If none exists, the mail goes out
    // without In-Reply-To and no relatedIds are touched.
    Entity seenMessage = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new LinkEqual("issue", relatedIssue)));
    if (!(EntityOperations.equals(seenMessage, null))) {
      MapSequence.fromMap(headers).put("In-Reply-To", "<" + (String) PrimitiveAssociationSemantics.get(seenMessage, "id", String.class, null) + ">");
      // relatedIds is set to an empty string when unset, so the concatenation below never produces
      // the text null. Example: from unset, a mail with id abc gives " abc", and a second mail
      // with id def gives " abc def".
      if (PrimitiveAssociationSemantics.get(seenMessage, "relatedIds", String.class, null) == null) {
        PrimitiveAssociationSemantics.set(seenMessage, "relatedIds", "", String.class);
      }
      PrimitiveAssociationSemantics.set(seenMessage, "relatedIds", (String) PrimitiveAssociationSemantics.get(seenMessage, "relatedIds", String.class, null) + " " + id, String.class);
    }

    MailMessageBuilder builder = new MailMessageBuilder();
    builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
    builder.setFrom(fromEmail, fromPersonal);
    builder.setSubject(subject);
    String messageText = body;
    builder.setText(messageText, true);
    builder.addCustomHeader("Message-ID", id);
    builder.addCustomHeaders(headers);
    builder.send();
  }

  @Override
  public void sendAdminMail(String fromPersonal, String fromEmail, Entity admin, String subject, int limit, Long nextRestart) {
    MailMessageBuilder builder = new MailMessageBuilder();
    builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
    builder.setFrom(fromEmail, fromPersonal);
    builder.addTo((String) PrimitiveAssociationSemantics.get(admin, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(admin, "User")).getVisibleName(admin));
    builder.setSubject(subject);
    // Uses a system id rather than an issue id, since this mail is tied to no issue and no
    // SeenMessage is updated.
    builder.addCustomHeader("Message-ID", SendNotificationJob.generateSystemId());

    // nextRestart is converted into the admin's time zone, then printed in full date-time style
    // with the English locale, whatever the admin's language.
    String messageBody = new WorkflowFailure_HtmlTemplateComponent(new HashMap<String, Object>()).append$Limit(limit).append$NextReset(DateTimeOperations.print(DateTimeOperations.convert(nextRestart, ((UserImpl) DnqUtils.getPersistentClassInstance(admin, "User")).getTimeZone(admin)), DateTimeFormat.fullDateTime(), Locale.ENGLISH)).asString();
    builder.setText(messageBody, true);
    builder.send();
  }
}
