/*
 * Sends mailbox-processing replies: success notices when an issue or comment was created from an
 * email, and failure notices when a sender can't be resolved, a command can't run or a cron
 * expression is invalid. Each public method renders an HTML template to a string and takes the
 * sender address and personal name from the related project. It then calls notifyOnSuccess or
 * notifyOnFail, which pick a default subject and header type. Both funnel into notify, which
 * builds the reply subject and In-Reply-To header and passes everything to
 * UserImpl.instantUnconditionalNotify. Callers reach the single shared instance through
 * getInstance.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class NotificationsService {

  /**
   * Set on the reply so that it carries the id of the message being answered.
   */
  private static final String IN_REPLY_TO_HEADER = "In-Reply-To";


  /**
   * Created eagerly and shared; the class has no instance fields, so every caller uses the same
   * stateless object.
   */
  private static final NotificationsService ourInstance = new NotificationsService();
  protected static Log log = LogFactory.getLog(NotificationsService.class);

  private NotificationsService() {
  }

  public void notifyAboutIssue(Entity issue, Entity author, String password, Entity issuesRuleMaintainer, FetchedMessage fetchedMessage) throws MessagingException {
    // A non-null password marks the author as newly created, and that same password is then
    // rendered into the reply.
    final boolean isNewUser = password != null;
    final String responseText = new IssueFromEmailSubmitted_HtmlTemplateComponent(new HashMap()).append$User(author).append$Issue(issue).append$NewUserCreated(isNewUser).append$Password(password).append$InReplyToMessageText(getQuotedBody(fetchedMessage)).append$RuleMaintainer(issuesRuleMaintainer).asString();
    // The rendered text serves as both the email and the jabber body; the project's fromEmail and
    // fromPersonal may be null, and null is passed on as is.
    notifyOnSuccess(author, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "fromEmail", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "fromPersonal", String.class, null), responseText, responseText, fetchedMessage);
  }

  public void notifyAboutComment(Entity comment, Entity author, String password, Entity commentsRuleMaintainer, FetchedMessage fetchedMessage) throws MessagingException {
    final boolean isNewUser = password != null;
    final String responseText = new CommentFromEmailSubmitted_HtmlTemplateComponent(new HashMap()).append$User(author).append$IssueComment(comment).append$NewUserCreated(isNewUser).append$Password(password).append$InReplyToMessageText(getQuotedBody(fetchedMessage)).append$RuleMaintainer(commentsRuleMaintainer).asString();
    // The project is reached through comment, then "issue", then "project".
    notifyOnSuccess(
        author,
        PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(comment, "issue"), "project"), "fromEmail", String.class, null),
        PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(comment, "issue"), "project"), "fromPersonal", String.class, null),
        responseText, responseText, fetchedMessage
    );
  }

  /**
   * message must be non-null here because its sender address is read for the template.
   */
  public void notifyCantResolveUser(Entity relatedProject, FetchedMessage message, Entity userToNotify) throws MessagingException {
    final String responseText = new BadEmailNotification_HtmlTemplateComponent(new HashMap()).append$FromEmail(message.getFromEmail()).append$UserFullName(PrimitiveAssociationSemantics.get(userToNotify, "fullName", String.class, null)).asString();
    notifyOnFail(userToNotify, PrimitiveAssociationSemantics.get(relatedProject, "fromEmail", String.class, null), PrimitiveAssociationSemantics.get(relatedProject, "fromPersonal", String.class, null), responseText, responseText, message);
  }

  public void notifyCantExecuteCommand(ICommandList commandList, Entity relatedProject, FetchedMessage message, Entity userToNotify) throws MessagingException {
    final String responseText = new BadCommandNotification_HtmlTemplateComponent(new HashMap()).append$CommandList(commandList).append$FromEmail(message.getFromEmail()).append$UserFullName(PrimitiveAssociationSemantics.get(userToNotify, "fullName", String.class, null)).asString();
    notifyOnFail(userToNotify, PrimitiveAssociationSemantics.get(relatedProject, "fromEmail", String.class, null), PrimitiveAssociationSemantics.get(relatedProject, "fromPersonal", String.class, null), responseText, responseText, message);
  }

  public void notifyCronExpressionIsInvalid(Entity userToNotify) throws MessagingException {
    final String responseText = new BadCronExpressionNotification_HtmlTemplateComponent(new HashMap()).append$UserFullName(PrimitiveAssociationSemantics.get(userToNotify, "fullName", String.class, null)).asString();
    // No project and no message exist here, so the sender fields are null and notify uses the
    // default subject without an In-Reply-To header.
    notifyOnFail(userToNotify, null, null, responseText, responseText, null);
  }


  private void notifyOnFail(Entity userToNotify, String fromEmail, String fromPersonal, String emailBody, String jabberBody, @Nullable FetchedMessage message) throws MessagingException {
    // Failure notices use header code "MB_MF" and the default subject "Mailbox processing
    // failure".
    notify(userToNotify, fromEmail, fromPersonal, "Mailbox processing failure", emailBody, jabberBody, new NotificationHeaderImpl("MB_MF", "Mail box failure"), message);
  }

  private void notifyOnSuccess(Entity userToNotify, String fromEmail, String fromPersonal, String emailBody, String jabberBody, @Nullable FetchedMessage message) throws MessagingException {
    // Success notices use header code "MB_MS" and the default subject "Issue from email".
    notify(userToNotify, fromEmail, fromPersonal, "Issue from email", emailBody, jabberBody, new NotificationHeaderImpl("MB_MS", "Issue from email"), message);
  }

  private void notify(Entity userToNotify, String fromEmail, String fromPersonal, String defaultSubject, String emailBody, String jabberBody, NotificationHeader notificationType, @Nullable FetchedMessage message) throws MessagingException {
    // A message with subject "Bug" gives "Re: Bug"; a null message or a null or empty subject
    // gives defaultSubject instead.
    final String subject = message != null && isNotEmpty(message.getSubject()) ? "Re: " + message.getSubject() : defaultSubject;
    final Map<String, String> headers = new HashMap<String, String>();
    if (message != null) {
      if (log.isDebugEnabled()) {
        log.debug(message.getId());
      }
      // The message id is wrapped in angle brackets, so id "abc@host" becomes "<abc@host>".
      headers.put(IN_REPLY_TO_HEADER, "<" + message.getId() + ">");
    }
    ((UserImpl) DnqUtils.getPersistentClassInstance(userToNotify, "User")).instantUnconditionalNotify("Issue from email", fromEmail, fromPersonal, notificationType, subject, emailBody, jabberBody, headers, userToNotify);
  }

  /**
   * Produces the lines quoted in the reply: "From: ...", then "Sent :..." only when the message
   * has a sent date, then "Subject :...", then one entry per body line. A null or empty body
   * leaves only these header lines.
   */
  private List<String> getQuotedBody(FetchedMessage fetchedMessage) throws MessagingException {
    String body = fetchedMessage.getTextBody();
    List<String> result = new LinkedList<String>();
    result.add("From: " + fetchedMessage.getFromEmail());
    final Date sentDate = fetchedMessage.getMessage().getSentDate();
    if (sentDate != null) {
      result.add("Sent :" + sentDate.toString());
    }
    result.add("Subject :" + fetchedMessage.getSubject());
    if (body != null && body.length() > 0) {
      BufferedReader reader = new BufferedReader(new StringReader(body));
      String line;
      try {
        // readLine splits on \n, \r or \r\n, so body "a\r\nb" adds the entries "a" and "b".
        while ((line = reader.readLine()) != null) {
          result.add(line);
        }
      } catch (IOException e) {
        // If reading fails, the lines collected so far are still returned after the warning.
        if (log.isWarnEnabled()) {
          log.warn("Can't quote original message body", e);
        }
      }
    }
    return result;
  }

  public static NotificationsService getInstance() {
    return ourInstance;
  }

  /**
   * Returns false for null and for "", and true for any other string, including whitespace only.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
