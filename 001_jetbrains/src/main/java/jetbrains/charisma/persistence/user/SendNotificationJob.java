/*
 * Delivers one notification to a single user over Jabber and/or email, inside a transaction opened
 * by execute; a null nonHistoricalIssue marks a system notification rather than an issue one.
 * Subclasses provide the text through render and decide through isActualFor whether the user
 * should get anything. sendNotification checks the channel settings, runs as the recipient, sends
 * Jabber first, then builds the mail headers and a Message-ID and sends a plain-text or HTML mail.
 * Message-IDs come from the issue id and the mail host, so that follow-up mails thread under one
 * root message. The alreadyNotified snapshot taken in the constructor picks between the root id
 * and a follow-up id.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.MapSequence;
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
import jetbrains.youtrack.notifications.jobs.NotificationAnalyzerJob;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public abstract class SendNotificationJob extends CharismaJob {
  private static final String IN_REPLY_TO_HEADER = "In-Reply-To";
  private static final String REFERENCES_HEADER = "References";

  /**
   * Added to every email this class sends, carrying header.getValue().
   */
  public static final String X_CHARISMA_HEADER = "X-Charisma";

  private NotificationHeader header;
  private Entity to;
  private Entity from;
  /**
   * May be null, and each issue-specific step checks for it; generateId then uses the "System"
   * prefix.
   */
  protected Entity nonHistoricalIssue;

  protected String jobIdLogPresentation;
  private final String recepientFullName;
  private Map<String, String> mailHeaders;
  /**
   * Snapshot from construction of whether the recipient was already in the issue's notifiedUsers;
   * it drives Message-ID and In-Reply-To threading.
   */
  protected boolean alreadyNotified;

  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header) {
    this(id, from, to, issue, header, MapSequence.fromMap(new HashMap<String, String>()));
  }

  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header, Map<String, String> emailHeaders) {
    super(id);
    jobIdLogPresentation = "[" + id + "]";
    nonHistoricalIssue = issue;
    this.from = from;
    this.to = to;
    // Computed once here so that every log line names the recipient without further lookups.
    this.recepientFullName = ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to);
    this.header = header;
    this.mailHeaders = emailHeaders;
    alreadyNotified = QueryOperations.contains(AssociationSemantics.getToMany(nonHistoricalIssue, "notifiedUsers"), to);
  }

  public void execute() throws Throwable {
    // Registers the current thread with the rule engine as ignored before the transaction starts,
    // adding it only if it is not already registered.
    if (!(((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread())) {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    }
    // All rendering, sending and notifiedUsers bookkeeping runs in this single transaction.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        sendNotification();
      }
    });
  }

  public String getLogPresentation() {
    return jobIdLogPresentation;
  }

  private void sendNotification() {
    Entity toProfile = AssociationSemantics.<Entity>getToOne(to, "profile");
    boolean canSendJabber = canSendJabber(toProfile);
    final boolean canSendMail = canSendMail(toProfile);
    // Returns before calling isActualFor, so the subclass check is skipped when no channel can be
    // used.
    if (!(canSendJabber) && !(canSendMail)) {
      NotificationAnalyzerJob.notificationLog.info(jobIdLogPresentation + " didn't send notification to user: " + recepientFullName + " notifications channels are disabled");
      return;
    }
    if (!(isActualFor(to))) {
      NotificationAnalyzerJob.notificationLog.info(jobIdLogPresentation + " didn't send notification to user: " + recepientFullName + " - no new information or unsufficient permissions");
      return;
    }
    // The early returns further down all sit inside this try, so the temporary principal is unset
    // on every path, including exceptions.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(to);
      // Records whether JABBER_BODY was rendered, so a plain-text email can reuse jabberBody
      // instead of rendering it a second time.
      final boolean[] jabberInvoked = new boolean[]{false};
      String jabberBody = "";
      if (canSendJabber) {
        jabberBody = render(NotificationComponentType.JABBER_BODY);
        jabberInvoked[0] = true;
        // The reply hint is added only when a body exists, the Jabber bot is enabled in
        // notificationsConfig and there is an issue to apply commands to.
        if (jabberBody != null && PrimitiveAssociationSemantics.<Boolean>get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabberBot", Boolean.class, null) && !(EntityOperations.equals(nonHistoricalIssue, null))) {
          jabberBody = jabberBody.concat("<br/>").concat("You can apply a command to an issue by replying to this notification.<br/>Type /help for more details.");
        }
        if (jabberBody != null) {

          // Captured now because the ok callback runs later. The callback installs this container
          // around its own transaction and removes it in finally, so the scope is not left behind.
          final BeanContainer beanContainer = WebLocalScope.getContainer();
          JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
            @Override
            public void ok(String[] _recipients) {
              super.ok(_recipients);
              logSuccess("jabber");
              try {
                WebLocalScope.setLocalBeanContainer(beanContainer);
                _Txn.run(new _FunctionTypes._void_P0_E0() {
                  public void invoke() {
                    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).onIssueNotificationSent(to, nonHistoricalIssue);
                  }
                });
              } finally {
                WebLocalScope.removeLocalBeanContainer();
              }
            }

            @Override
            public void error(Exception jmse) {
              super.error(jmse);
              logFailure("jabber", jmse);
            }
          });
          builder.setService(((JabberService) ServiceLocator.getBean("jabberService")));
          // canSendJabber has already required jabberAccountName to be non-null.
          builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "jabberAccountName", String.class, null), null);
          final String jabberText = jabberBody;
          builder.setText(jabberText, true);
          builder.send();
        } else {
          logFailure("jabber", new Exception("Undefined jabber body template"));
        }
      }
      // A Jabber failure is only logged, so the email still goes out when mail is allowed.
      if (!(canSendMail)) {
        return;
      }
      final String body = render(NotificationComponentType.EMAIL_BODY);
      if (body == null) {
        logFailure("email", new MessagingException("Undefined email body"));
        return;
      }

      Map<String, String> currentEmailHeaders = MapSequence.fromMap(new HashMap<String, String>());
      // Headers are rebuilt per send from the constructor's mailHeaders, so that map itself is not
      // changed.
      final String id = createMessageIdAndFillHeaders(currentEmailHeaders);
      String subject = render(NotificationComponentType.EMAIL_SUBJECT);
      // A line break would end the Subject header and begin a new header line, so such a subject
      // is refused.
      if (subject.contains("\n") || subject.contains("\r")) {
        logFailure("email", new MessagingException("Subject contains line breaks"));
        return;
      }
      final String jabberBody_f = jabberBody;
      // Plain-text users get text derived from the Jabber rendering, reused if it exists or
      // rendered now. Other users get the HTML email body converted to plain text, which becomes
      // the text alternative at the setText call below.
      final String textBody = PlainTextUtil.toPlainText(PrimitiveAssociationSemantics.<Boolean>get(toProfile, "plainTextEmails", Boolean.class, null) ? (jabberInvoked[0] ? jabberBody_f : render(NotificationComponentType.JABBER_BODY)) : body);
      final Tuples._2<String, String> fromEmailAndPersonal = getFromEmailAndPersonal();
      // Plain-text profiles get a text-only message (setText with false). The else branch sends
      // the same text together with the HTML body.
      if (PrimitiveAssociationSemantics.<Boolean>get(toProfile, "plainTextEmails", Boolean.class, null)) {
        MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
          @Override
          public void ok(String[] _recipients) {
            super.ok(_recipients);
            logSuccess("email");
          }

          @Override
          public void error(Exception mailException) {
            super.error(mailException);
            logFailure("email", mailException);
          }
        });
        builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
        builder.addCustomHeaders(currentEmailHeaders);
        builder.setFrom(fromEmailAndPersonal._0(), fromEmailAndPersonal._1());
        builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
        builder.setSubject(subject);
        builder.addCustomHeader("Message-ID", id);
        final String plainText = textBody;
        builder.setText(plainText, false);
        builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
        builder.send();
      } else {
        MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
          @Override
          public void ok(String[] _recipients) {
            super.ok(_recipients);
            logSuccess("email");
          }

          @Override
          public void error(Exception mailException) {
            super.error(mailException);
            logFailure("email", mailException);
          }
        });
        builder.setService(((MailingService) ServiceLocator.getBean("mailingService")));
        builder.addCustomHeaders(currentEmailHeaders);
        builder.setFrom(fromEmailAndPersonal._0(), fromEmailAndPersonal._1());
        builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
        builder.setSubject(subject);
        builder.addCustomHeader("Message-ID", id);
        final String plainText = textBody;
        final String htmlBody = body;
        builder.setText(plainText, htmlBody);
        builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
        builder.send();
      }
      // Marks the recipient as notified on the issue after send() returns. notifiedUsers is the
      // same association the constructor reads, so later jobs for this issue thread their mails as
      // replies.
      if (!(EntityOperations.equals(nonHistoricalIssue, null))) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).addAndCheckIfNotified(to, nonHistoricalIssue);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Picks the sender in layers. First the global smtpFrom and smtpFromPersonal, then the project's
   * fromEmail and fromPersonal if fromEmail is non-empty. A sender who allows "from my email" and
   * has a non-empty address replaces both parts. Otherwise the sender's visible name fills an
   * empty personal name. Example: config ("noreply@h", ""), project without fromEmail, and a
   * sender who does not allow it give ("noreply@h", sender's visible name).
   */
  protected Tuples._2<String, String> getFromEmailAndPersonal() {
    Tuples._2<String, String> fromEmailAndPersonal = MultiTuple.<String,String>from(PrimitiveAssociationSemantics.<String>get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFrom", String.class, null), PrimitiveAssociationSemantics.<String>get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFromPersonal", String.class, null));
    if (!(EntityOperations.equals(nonHistoricalIssue, null))) {
      Entity p = AssociationSemantics.<Entity>getToOne(nonHistoricalIssue, "project");
      if (!(EntityOperations.equals(p, null)) && isNotEmptyFromEmail(PrimitiveAssociationSemantics.<String>get(p, "fromEmail", String.class, null))) {
        fromEmailAndPersonal = MultiTuple.<String,String>from(PrimitiveAssociationSemantics.<String>get(p, "fromEmail", String.class, null), PrimitiveAssociationSemantics.<String>get(p, "fromPersonal", String.class, null));
      }
    }
    if (!(EntityOperations.equals(from, null))) {
      Tuples._2<String, String> userEmailAndPersonal = MultiTuple.<String,String>from(PrimitiveAssociationSemantics.<String>get(from, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from));
      if (PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(from, "profile"), "allowFromMyEmail", Boolean.class, null) && isNotEmptyUserEmail(userEmailAndPersonal._0())) {
        return userEmailAndPersonal;
      } else {
        if (isEmptyFromPersonal(fromEmailAndPersonal._1())) {
          // Changes the tuple in place rather than building a new one.
          fromEmailAndPersonal._1(userEmailAndPersonal._1());
        }
      }
    }
    return fromEmailAndPersonal;
  }

  private void logSuccess(String type) {
    NotificationAnalyzerJob.notificationLog.info(jobIdLogPresentation + " sent " + type + " notification to user: " + recepientFullName);
  }

  private void logFailure(String type, Exception exception) {
    NotificationAnalyzerJob.notificationLog.error(jobIdLogPresentation + " didn't send " + type + " notification to user: " + recepientFullName + " due to ", exception);
  }

  protected boolean canSendJabber(Entity toProfile) {
    // Needs all three: the user has not disabled Jabber, a Jabber account name is set, and Jabber
    // is enabled globally.
    return !(PrimitiveAssociationSemantics.<Boolean>get(toProfile, "disableJabberNotifications", Boolean.class, null)) && PrimitiveAssociationSemantics.<String>get(to, "jabberAccountName", String.class, null) != null && PrimitiveAssociationSemantics.<Boolean>get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null);
  }

  protected boolean canSendMail(Entity toProfile) {
    // Same rule as canSendJabber, applied to the email address and the global SMTP switch.
    return !(PrimitiveAssociationSemantics.<Boolean>get(toProfile, "disableEmailNotifications", Boolean.class, null)) && PrimitiveAssociationSemantics.<String>get(to, "email", String.class, null) != null && PrimitiveAssociationSemantics.<Boolean>get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null);
  }

  /**
   * A null result for JABBER_BODY or EMAIL_BODY is logged as a failure for that channel.
   * EMAIL_SUBJECT is used with no null check.
   */
  protected abstract String render(NotificationComponentType componentType);

  /**
   * Returning false stops the job after logging, with nothing sent on either channel.
   */
  protected abstract boolean isActualFor(Entity user);

  /**
   * Copies the caller's headers and makes sure the In-Reply-To key exists, possibly with a null
   * value. A follow-up issue mail without a caller-supplied reply target points In-Reply-To at the
   * issue's root id. References always mirrors In-Reply-To. Example: issue id 12-34 on host h,
   * already notified, gives Message-ID <Issue123@h> with In-Reply-To and References <12-34@h>. A
   * first notification gets Message-ID <12-34@h> and null reply headers.
   */
  private String createMessageIdAndFillHeaders(Map<String, String> currentEmailHeaders) {
    MapSequence.fromMap(currentEmailHeaders).putAll(mailHeaders);

    // set default value for reply, if it's not set yet
    if (!(MapSequence.fromMap(currentEmailHeaders).containsKey(IN_REPLY_TO_HEADER))) {
      MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, null);
    }

    String id = generateId(nonHistoricalIssue, alreadyNotified);    // Message-ID

    // Keeps any In-Reply-To the caller passed in and fills in the root id only when none was
    // given.
    if (!(EntityOperations.equals(nonHistoricalIssue, null)) && alreadyNotified && MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER) == null) {
      MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, generateRootId(nonHistoricalIssue));    // set In-Reply-To header
    }

    MapSequence.fromMap(currentEmailHeaders).put(REFERENCES_HEADER, MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER));    // set References header

    return id;
  }

  private static String getHostName() {
    return ((JavaMailSenderImpl) ((JavaMailSender) ServiceLocator.getBean("mailSender"))).getHost();
  }

  private static String generateId(Entity nonHistoricalIssue, boolean alreadyNotified) {
    if (EntityOperations.equals(nonHistoricalIssue, null)) {
      return "<" + "System" + Long.toString(System.currentTimeMillis()) + "@" + SendNotificationJob.getHostName() + ">";
    }
    if (alreadyNotified) {
      return "<" + "Issue" + Long.toString(System.currentTimeMillis()) + "@" + SendNotificationJob.getHostName() + ">";
    }
    return generateRootId(nonHistoricalIssue);
  }

  private static String generateRootId(Entity nonHistoricalIssue) {
    return "<" + nonHistoricalIssue.getId().toString() + "@" + SendNotificationJob.getHostName() + ">";
  }

  /**
   * Recognises ids built by generateId and generateRootId. matches() needs the whole string to fit
   * and the pattern has no angle brackets, so callers must strip them first. For example,
   * "Issue123@h" matches when the mail host is h.
   */
  public static boolean isYoutrackGeneratedMessageId(String id) {
    Pattern p = Pattern.compile("((System|Issue)(\\d+)|(\\d+)-(\\d+))@" + SendNotificationJob.getHostName());
    Matcher m = p.matcher(id);
    return m.matches();
  }

  /**
   * Non-null and non-empty; used for the project's fromEmail.
   */
  public static boolean isNotEmptyFromEmail(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyUserEmail(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * True for null or empty, and then the sender's visible name fills in the personal part.
   */
  public static boolean isEmptyFromPersonal(String str) {
    return str == null || str.length() == 0;
  }

}
