/*
 * Builds and sends a notification to one user about an issue (or about no issue) over Jabber
 * and/or email, for subclasses that supply the rendered texts through render. The constructor
 * captures the recipient, sender and issue, and checks whether this recipient was already on the
 * issue's notified list. execute runs sendNotification in a transaction; sendNotification picks
 * the channels from the profile and global config, then builds and sends each message through
 * asynchronous builders whose adapters log the outcome. Message-ID, In-Reply-To and References
 * headers thread follow-up emails under one root id per issue.
 */
package jetbrains.youtrack.notifications.sending;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.bot.JabberMessageListener;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.durability.SendJobReleaseHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public abstract class SendNotificationJob extends CharismaJob {

  /**
   * Header names used to thread mail; the two private ones are filled by
   * createMessageIdAndFillHeaders, and X_CHARISMA_HEADER carries the NotificationHeader value on
   * every email.
   */
  private static final String IN_REPLY_TO_HEADER = "In-Reply-To";
  private static final String REFERENCES_HEADER = "References";
  public static final String X_CHARISMA_HEADER = "X-Charisma";

  protected static Log log = LogFactory.getLog(SendNotificationJob.class);

  /**
   * Its getValue() becomes the X-Charisma header of both email variants.
   */
  private NotificationHeader header;

  private Entity to;
  private Entity from;
  protected Entity nonHistoricalIssue;
  protected String jobIdLogPresentation;

  private final String recepientFullName;
  /**
   * Base headers copied into a fresh map for each send by createMessageIdAndFillHeaders; this map
   * itself is only read there.
   */
  private Map<String, String> mailHeaders;
  /**
   * A snapshot taken in the constructor; it decides between the root id and a new Issue id, and
   * whether In-Reply-To points at the root.
   */
  protected boolean alreadyNotified;
  /**
   * When set, called after every execute, whether sendNotification returns or throws.
   */
  protected SendJobReleaseHandler releaseHandler;

  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header) {
    // Delegates with an empty header map, so no In-Reply-To is preset and threading is decided
    // purely from the issue and alreadyNotified.
    this(id, from, to, issue, header, MapSequence.fromMap(new HashMap<String, String>()));
  }

  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header, Map<String, String> emailHeaders) {
    super(id);
    this.jobIdLogPresentation = "[" + id + "]";
    this.nonHistoricalIssue = issue;
    this.from = from;
    this.to = to;

    // Resolved once so every log line names the recipient the same way without re-reading the
    // entity.
    this.recepientFullName = ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to);

    this.header = header;
    this.mailHeaders = emailHeaders;

    // Checks membership in the issue's notifiedUsers at construction, so a user added later is not
    // seen by this job.
    this.alreadyNotified = QueryOperations.contains(AssociationSemantics.getToMany(nonHistoricalIssue, "notifiedUsers"), to);
  }

  public void setReleaseHandler(SendJobReleaseHandler handler) {
    this.releaseHandler = handler;

  }

  public void execute() throws Throwable {
    // Marks the current thread as ignored by the rule engine, checking first so the thread is
    // registered only once.
    if (!((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    }
    // Sending runs inside a transaction; the release handler sits in finally so it runs even if
    // sending throws.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          sendNotification();
        } finally {
          if (releaseHandler != null) {
            releaseHandler.handle();
          }
        }
      }
    });
  }

  public Entity getRecepient() {
    return to;
  }

  public String getLogPresentation() {
    return jobIdLogPresentation;
  }

  /**
   * Returns early with an info log when neither channel is allowed; otherwise runs as the
   * recipient's temporary principal and always unsets it in the outer finally, including the early
   * returns.
   */
  private void sendNotification() {
    final Entity toProfile = AssociationSemantics.getToOne(to, "profile");

    boolean canSendJabber = canSendJabber(toProfile);
    boolean canSendMail = canSendMail(toProfile);
    if (!canSendJabber && !canSendMail) {
      if (log.isInfoEnabled()) {
        log.info(jobIdLogPresentation + " didn't send notification to user: " + recepientFullName + " notifications channels are disabled");
      }
      return;
    }
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(to);
      // jabberInvoked records whether JABBER_BODY was rendered, so the plain-text email can reuse
      // jabberBody instead of rendering it again.
      boolean jabberInvoked = false;
      String jabberBody = "";
      if (canSendJabber) {
        jabberBody = render(NotificationComponentType.JABBER_BODY);
        jabberInvoked = true;
        // The reply-with-command hint is added only when the bot is enabled and there is an issue
        // for a command to apply to.
        if (jabberBody != null && (Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabberBot", Boolean.class, null) && !(EntityOperations.equals(nonHistoricalIssue, null))) {
          jabberBody = jabberBody + ("<br/>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SendNotificationJob.You_can_apply_a_command_to_an_issue_by_replying_to_this_notification", new Object[]{}) + "<br/>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SendNotificationJob.Type_help_for_more_details", new Object[]{}));
        }
        if (jabberBody != null) {
          // Captured on the sending thread so the ok callback can bind the same bean container
          // when it runs.
          final BeanContainer beanContainer = WebLocalScope.getContainer();
          JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
            public void ok(String[] recipients) {
              super.ok(recipients);
              logSuccess("jabber");
              // getContainer may throw IllegalStateException when nothing is bound; that case
              // counts as no container, and only then is the container removed again in finally,
              // leaving a pre-existing binding untouched.
              boolean wasNoContainer = true;
              try {
                wasNoContainer = WebLocalScope.getContainer() == null;
              } catch (IllegalStateException ignored) {
              }
              try {
                WebLocalScope.setLocalBeanContainer(beanContainer);
                // The listener is told about the sent notification in its own transaction, inside
                // the restored bean container.
                _Txn.run(new _FunctionTypes._void_P0_E0() {
                  public void invoke() {
                    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).onIssueNotificationSent(to, nonHistoricalIssue);
                  }
                });
              } finally {
                if (wasNoContainer) {
                  WebLocalScope.removeLocalBeanContainer();
                }
              }
            }

            public void error(Exception exception) {
              super.error(exception);
              logFailure("jabber", exception);
            }
          });
          builder.setService(((JabberService) ServiceLocator.getBean("jabberService")));
          // Addressed to the recipient's Jabber account name, which canSendJabber already required
          // to be non-null.
          builder.addTo((String) PrimitiveAssociationSemantics.get(to, "jabberAccountName", String.class, null), null);
          final String text = jabberBody;
          builder.setText(text, true);
          builder.send();
        } else {
          // A null Jabber body means the template is undefined; this is logged, and email sending
          // still continues below.
          logFailure("jabber", new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SendNotificationJob.Undefined_jabber_body_template", new Object[]{})));
        }
      }
      if (!canSendMail) {
        return;
      }
      // The HTML body is required for both email variants, so a null result stops email before any
      // headers are built.
      final String body = render(NotificationComponentType.EMAIL_BODY);

      if (body == null) {
        logFailure("email", new MessagingException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SendNotificationJob.Undefined_email_body", new Object[]{})));
        return;
      }
      Map<String, String> currentEmailHeaders = MapSequence.fromMap(new HashMap<String, String>());
      // Builds the threading headers into the per-send map and returns the Message-ID added below.
      final String id = createMessageIdAndFillHeaders(currentEmailHeaders);

      final String subject = render(NotificationComponentType.EMAIL_SUBJECT);
      if (subject == null) {
        logFailure("email", new MessagingException("Undefined email subject"));
        return;
      }
      // A Subject header cannot carry raw CR or LF, so such a subject is rejected rather than
      // sent.
      if (subject.contains("\n") || subject.contains("\r")) {
        logFailure("email", new MessagingException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SendNotificationJob.Subject_contains_line_breaks", new Object[]{})));
        return;
      }

      // With plainTextEmails on, the text part comes from the Jabber body (reused if already
      // rendered); otherwise it is the HTML body converted to plain text.
      final String textBody =
          PlainTextUtil.toPlainText(((Boolean) PrimitiveAssociationSemantics.get(toProfile, "plainTextEmails", Boolean.class, null)) ?
              (jabberInvoked ? jabberBody : render(NotificationComponentType.JABBER_BODY)) :
              body);


      Tuples._2<String, String> fromEmailAndPersonal = getFromEmailAndPersonal();

      // Plain-text users get a single text part; everyone else gets a text part plus the HTML body
      // as alternatives.
      if ((Boolean) PrimitiveAssociationSemantics.get(toProfile, "plainTextEmails", Boolean.class, null)) {
        final MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
          public void ok(String[] recipients) {
            super.ok(recipients);
            logSuccess("email");
          }

          public void error(Exception exception) {
            super.error(exception);
            logFailure("email", exception);
          }
        });
        builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
        builder.addCustomHeaders(currentEmailHeaders);
        builder.setFrom(fromEmailAndPersonal._0(), fromEmailAndPersonal._1());
        builder.addTo((String) PrimitiveAssociationSemantics.get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
        builder.setSubject(subject);
        builder.addCustomHeader("Message-ID", id);
        final String text = textBody;
        builder.setText(text, false);
        builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
        builder.send();
      } else {
        final MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
          public void ok(String[] recipients) {
            super.ok(recipients);
            logSuccess("email");
          }

          public void error(Exception exception) {
            super.error(exception);
            logFailure("email", exception);
          }
        });
        builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
        builder.addCustomHeaders(currentEmailHeaders);
        builder.setFrom(fromEmailAndPersonal._0(), fromEmailAndPersonal._1());
        builder.addTo((String) PrimitiveAssociationSemantics.get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
        builder.setSubject(subject);
        builder.addCustomHeader("Message-ID", id);
        final String textPart = textBody;
        final String htmlPart = body;
        builder.setText(textPart, htmlPart);
        builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
        builder.send();
      }

      // Reached only on the email path, so a Jabber-only send returns at the canSendMail check and
      // does not record the user on the issue.
      if (!(EntityOperations.equals(nonHistoricalIssue, null))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).addAndCheckIfNotified(to, nonHistoricalIssue);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Precedence: global smtpFrom and smtpFromPersonal, then the project's fromEmail and
   * fromPersonal when fromEmail is non-empty, then the sender's own email and visible name when
   * their profile sets allowFromMyEmail and the email is non-empty. Example: project fromEmail set
   * with an empty fromPersonal, and a sender without allowFromMyEmail, gives the project address
   * with the sender's visible name as personal.
   */
  protected Tuples._2<String, String> getFromEmailAndPersonal() {
    Tuples._2<String, String> fromEmailAndPersonal = MultiTuple.from((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFromPersonal", String.class, null));

    if (!(EntityOperations.equals(nonHistoricalIssue, null))) {
      Entity p;
      p = AssociationSemantics.getToOne(nonHistoricalIssue, "project");
      if (!(EntityOperations.equals(p, null)) && isNotEmptyProjectEmail((String) PrimitiveAssociationSemantics.get(p, "fromEmail", String.class, null))) {
        fromEmailAndPersonal = MultiTuple.from((String) PrimitiveAssociationSemantics.get(p, "fromEmail", String.class, null), (String) PrimitiveAssociationSemantics.get(p, "fromPersonal", String.class, null));
      }
    }
    if (!(EntityOperations.equals(from, null))) {
      Tuples._2<String, String> userEmailAndPersonal = MultiTuple.from((String) PrimitiveAssociationSemantics.get(from, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from));
      if (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(from, "profile"), "allowFromMyEmail", Boolean.class, null)) && isNotEmptyUserEmail(userEmailAndPersonal._0())) {
        fromEmailAndPersonal = userEmailAndPersonal;
        return fromEmailAndPersonal;
      }
      // The tuple is updated in place, so an empty personal name from config or project is
      // replaced by the sender's name while the address stays.
      if (isEmptyPersonal(fromEmailAndPersonal._1())) {
        fromEmailAndPersonal._1(userEmailAndPersonal._1());
      }
    }
    return fromEmailAndPersonal;
  }

  private void logSuccess(String protocol) {
    if (log.isInfoEnabled()) {
      log.info(jobIdLogPresentation + " sent " + protocol + " notification to user: " + recepientFullName);
    }
  }

  private void logFailure(String protocol, Exception exception) {
    if (log.isErrorEnabled()) {
      log.error(jobIdLogPresentation + " didn't send " + protocol + " notification to user: " + recepientFullName + " due to ", exception);
    }
  }

  /**
   * All three must hold: Jabber not disabled in the profile, an account name present, and Jabber
   * enabled globally.
   */
  protected boolean canSendJabber(Entity toProfile) {
    String accountName = PrimitiveAssociationSemantics.get(to, "jabberAccountName", String.class, null);
    return !((Boolean) PrimitiveAssociationSemantics.get(toProfile, "disableJabberNotifications", Boolean.class, null))
        && accountName != null
        && (Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null);
  }

  /**
   * Same shape as canSendJabber, using the email address, the profile's email switch and the
   * global SMTP switch.
   */
  protected boolean canSendMail(Entity toProfile) {
    String mailAddress = PrimitiveAssociationSemantics.get(to, "email", String.class, null);
    return !(PrimitiveAssociationSemantics.get(toProfile, "disableEmailNotifications", Boolean.class, null))
        && mailAddress != null
        && PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null);
  }

  /**
   * A null result is treated as an undefined template, which cancels the matching channel or the
   * whole email.
   */
  protected abstract String render(NotificationComponentType componentType);

  /**
   * Example with no preset headers and an issue already notified: id becomes a new Issue id,
   * In-Reply-To becomes the issue's root id, and References copies it. For a first notification,
   * id is the root id itself and both headers stay null. A preset non-null In-Reply-To is kept as
   * is.
   */
  private String createMessageIdAndFillHeaders(Map<String, String> currentEmailHeaders) {
    MapSequence.fromMap(currentEmailHeaders).putAll(mailHeaders);
    if (!(MapSequence.fromMap(currentEmailHeaders).containsKey(IN_REPLY_TO_HEADER))) {
      // Puts an explicit null key so the later get returns null, which the threading check below
      // reads as "no parent set".
      MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, null);
    }
    final String id = generateId();
    // follow-up notifications on an issue are threaded under the issue's root message
    if (!(EntityOperations.equals(nonHistoricalIssue, null)) && alreadyNotified && MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER) == null) {
      MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, generateRootId(nonHistoricalIssue));
    }

    MapSequence.fromMap(currentEmailHeaders).put(REFERENCES_HEADER, MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER));
    return id;
  }

  /**
   * System id when there is no issue; for an issue, the root id on the first notification to this
   * user and a fresh Issue id afterwards, so later mails can reference the root.
   */
  protected String generateId() {
    if ((EntityOperations.equals(nonHistoricalIssue, null))) {
      return generateSystemId();
    }
    if (alreadyNotified) {
      return generateIssueId();
    }
    return generateRootId(nonHistoricalIssue);
  }

  /**
   * Hands the job to the notification job processor's queue instead of running execute directly.
   */
  public void schedule() {
    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(this);
  }

  /**
   * The configured SMTP host is used as the domain part of every generated Message-ID.
   */
  protected static String getHostName() {
    return (((JavaMailSenderImpl) ((JavaMailSender) ServiceLocator.getBean("mailSender")))).getHost();
  }

  /**
   * The millisecond timestamp makes ids distinct only as long as two ids on the same host are not
   * created within the same millisecond.
   */
  public static String generateSystemId() {
    return "<System" + Long.toString(System.currentTimeMillis()) + "@" + getHostName() + ">";
  }

  public static String generateIssueId() {
    return "<Issue" + Long.toString(System.currentTimeMillis()) + "@" + getHostName() + ">";
  }

  /**
   * Depends only on the issue's entity id and the host, so every notification for one issue
   * computes the same root id.
   */
  private static String generateRootId(Entity nonHistoricalIssue) {
    return "<" + nonHistoricalIssue.getId().toString() + "@" + getHostName() + ">";
  }

  /**
   * Accepts System or Issue followed by digits, or two digit runs joined by a hyphen, then @ and
   * the SMTP host, with anything after it; the whole string has to match.
   */
  public static boolean isYoutrackGeneratedMessageId(String id) {
    Pattern p = Pattern.compile("((System|Issue)(\\d+)|(\\d+)-(\\d+))@" + getHostName() + ".*");
    Matcher m = p.matcher(id);
    return m.matches();
  }

  /**
   * Non-null and non-empty checks; isEmptyPersonal is the exact negation of the same test.
   */
  public static boolean isNotEmptyProjectEmail(String str) {
    return (str != null && str.length() > 0);
  }

  public static boolean isNotEmptyUserEmail(String str) {
    return (str != null && str.length() > 0);
  }

  public static boolean isEmptyPersonal(String str) {
    return (str == null || str.length() == 0);
  }
}
