/*
 * Processes fetched mail messages under one mail rule entity, turning each accepted message into a
 * new issue, a comment on an existing issue, or a recorded outcome without either. The process
 * method walks a mail folder through the fetcher; each message passes isAcceptable, then
 * processMessage, which checks the sender, applies the filters, resolves the author and looks for
 * a related issue before handing over to createIssue or createComment. Those two apply the rule's
 * configured command, add watchers and send notifications. Outcomes are recorded through
 * SeenMessageImpl and flushed on the current transient session, which is reverted after each
 * accepted message. Rule settings are read as properties of the passed entity rather than fields
 * of the instance.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.AttachmentCollectorPartsVisitor;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

/**
 * Persistent class implementation for the MailRule entity type; its methods take the rule entity
 * as a parameter and keep no per-rule state in the instance, only the shared static log.
 */
public class MailRuleImpl extends BasePersistentClassImpl {


  /**
   * Placeholders that applyCommand replaces in newIssueCommand and newCommentCommand with the
   * sender address, the To recipients and the Cc recipients.
   */
  public static final String FROM_VARIABLE = "${from}";
  public static final String TO_VARIABLE = "${to}";
  public static final String CC_VARIABLE = "${cc}";
  protected static Log log = LogFactory.getLog(MailRuleImpl.class);
  /**
   * Type name under which run registers this instance and under which constructor looks it up.
   */
  private static String __ENTITY_TYPE__ = "MailRule";


  /**
   * Registers this object with DnqUtils as the persistent class instance for MailRule, so that
   * getPersistentClassInstance calls for that type, including the one in constructor, return it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

  }

  /**
   * Creates the entity and fills its defaults. When a current user is set, that user becomes the
   * maintainer and the rule's project is the first project where the user has UPDATE_PROJECT
   * permission; without a current user, project and maintainer stay unset. Auto-reply filtering,
   * regex filtering and starring recipients start on, deletion after fetch and the license warning
   * start off, and fromPolicy gets a new AutoCreateUserPolicy.
   */
  protected Entity _constructor(String _entityType) {
    Entity t = super._constructor(_entityType);
    // The rule joins the rules aggregation of the first Mailbox entity returned by a query over
    // all of them.
    AggregationAssociationSemantics.setManyToOne(QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")), "rules", "mailbox", t);
    if (!EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      DirectedAssociationSemantics.setToOne(t, "project", QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence
        .getResident())));
      DirectedAssociationSemantics.setToOne(t, "maintainer", CurrentUserResidence.getResident());
    }
    PrimitiveAssociationSemantics.set(t, "filterAutoReplies", true, Boolean.class);
    PrimitiveAssociationSemantics.set(t, "filterByRegexes", true, Boolean.class);
    PrimitiveAssociationSemantics.set(t, "starRecipients", true, Boolean.class);
    PrimitiveAssociationSemantics.set(t, "deleteAfterFetch", false, Boolean.class);
    AggregationAssociationSemantics.setOneToOne(t, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    PrimitiveAssociationSemantics.set(t, "fewUsersWarning", false, Boolean.class);
    return t;
  }

  /**
   * Builds an HTML fragment from two stored flags: the fetch-problem text naming the mailbox when
   * checkLogWarning is set, then the license text when fewUsersWarning is set. With neither flag
   * set it returns the empty string. Both flags are unboxed directly, so a null value on the
   * entity would throw NullPointerException.
   */
  public String getWarningText(String mailbox, final Entity entity) {
    String result = "";
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "checkLogWarning", Boolean.class, null)) {
      result = result + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.There_were_problems_with_processing_one_or_more_e-mail_messages_during_last_fetch", new Object[]{}) + "<br/>" + (
        (Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Please_check_{mailbox}_for_details", new Object[]{mailbox});
    }
    // The separator goes in only when both messages are present, e.g. both flags true gives fetch
    // text, <br/>, license text; one flag alone adds no leading or trailing break.
    if (((Boolean) PrimitiveAssociationSemantics.get(entity, "checkLogWarning", Boolean.class, null)) && ((Boolean) PrimitiveAssociationSemantics.get(entity, "fewUsersWarning", Boolean.class, null))) {
      result = result + "<br/>";
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "fewUsersWarning", Boolean.class, null)) {
      result = result + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.You_are_running_out_of_user_account_slots_allowed_by_your_license", new Object[]{}) + "<br/>" + ((Localizer) ServiceLocator
        .getBean("localizer")).localizedMsg("MailRule.Please_check_mailbox_integration_parameters_<br/>you_might_want_to_change_Reporter_settings_of_Mail_rule", new Object[]{});
    }
    return result;
  }

  /**
   * Recomputes fewUsersWarning only while wasRecentlyChanged is set, then clears that flag, so the
   * license check runs once per change rather than on every call. The result is true if either the
   * license warning or the fetch-problem warning is set.
   */
  public boolean showWarning(final Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "wasRecentlyChanged", Boolean.class, null)) {
      // Only a fromPolicy of the AutoCreateUserPolicy type gets the license check; any other
      // policy clears the warning.
      if (DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "fromPolicy"), "AutoCreateUserPolicy")) {
        boolean enoughUsers = false;
        boolean fewUsers = false;
        // The license limit and the current user count are both read while holding the monitor of
        // the license checker bean.
        synchronized ((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker")) {
          int userCount = CharismaLicenseChecker.getUserCount();
          // A limit of Integer.MAX_VALUE is treated as enough without counting users.
          if (userCount == Integer.MAX_VALUE) {
            enoughUsers = true;
          } else {
            // Enough means at least four free slots. With a limit of 50, 46 users gives 46 < 47,
            // enough; 47 users gives 47 < 47, false, so fewUsers becomes true.
            enoughUsers = UserImpl.getAllUsersSizeForLicenseCheck() < userCount - 3;
          }
          fewUsers = !enoughUsers;
        }
        PrimitiveAssociationSemantics.set(entity, "fewUsersWarning", fewUsers, Boolean.class);
      } else {
        PrimitiveAssociationSemantics.set(entity, "fewUsersWarning", false, Boolean.class);
      }
      PrimitiveAssociationSemantics.set(entity, "wasRecentlyChanged", false, Boolean.class);
    }
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "fewUsersWarning", Boolean.class, null) || (Boolean) PrimitiveAssociationSemantics.get(entity, "checkLogWarning", Boolean.class, null);
  }

  /**
   * Walks the rule's folder through the fetcher, passing the negation of deleteAfterFetch as the
   * second argument, and handles each message in the callback. The callback returns true only when
   * processMessage returns true; a message that fails isAcceptable returns false without any
   * processing. After the walk the fetch-problem flag is stored and flushed.
   */
  protected void process(final EmailFetcher folderFetcher, final Entity entity) {
    // The wrapper lets the anonymous callback set the flag, since a local variable captured by an
    // anonymous class must be final.
    final Wrappers._boolean needToCheckLog = new Wrappers._boolean(false);
    folderFetcher.foreachMessage((String) PrimitiveAssociationSemantics.get(entity, "folder", String.class, null), !(Boolean) PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null), new _FunctionTypes._return_P1_E0<Boolean, Message>() {


      public Boolean invoke(final Message message) {
        boolean processed = false;
        String id = MessageIdUtils.getMessageId(message);
        if (isAcceptable(id, message, entity)) {
          try {
            FetchedMessage fetchedMessage = new FetchedMessage(message, id);
            if (processMessage(fetchedMessage, entity)) {
              // Only messages that processMessage reports as handled get the DELETED flag, and
              // only when deleteAfterFetch is on.
              if ((Boolean) PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null)) {
                message.setFlag(Flags.Flag.DELETED, true);
              }
              processed = true;
            }
          } catch (Exception e) {
            needToCheckLog.value = true;
            ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).updateStatus(new LocalizationObject("MailRule.Error_on_fetching_messages_for_store_associated_with_project_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, IssueFolderImpl.getNullName())}), e, AssociationSemantics
              .getToOne(entity, "mailbox"));
          } finally {
            // The session is reverted after every accepted message, whether it succeeded, returned
            // false or threw; the handlers flush what they record before returning.
            DnqUtils.getCurrentTransientSession().revert();
          }
        }
        return processed;
      }
    });
    // Overwritten rather than combined with the old value: a fetch in which no message throws sets
    // checkLogWarning to false even if the previous fetch set it.
    PrimitiveAssociationSemantics.set(entity, "checkLogWarning", needToCheckLog.value, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Decides the fate of one accepted message in a fixed order: invalid From header, regex filter,
   * author resolution, banned author, then generated notification, auto-reply, comment and finally
   * issue creation. Returns true for a handled message, including recorded rejections of an
   * invalid From, a banned author or an author without permissions; returns false for a filtered
   * message, an unresolved author, or when comment or issue creation fails. Everything after
   * findAssociatedIssue runs with the author as temporary server principal, which the finally
   * block unsets.
   */
  public boolean processMessage(final FetchedMessage message, final Entity entity) throws MessagingException {
    if (!hasValidFromField(message, entity)) {
      SeenMessageImpl.invalidEmailFormat(AssociationSemantics.getToOne(entity, "mailbox"), message);
      DnqUtils.getCurrentTransientSession().flush();
      return true;
    }
    if (isFilteredMessage(message, entity)) {
      return registerFilteredMessage(message, entity);
    }
    Tuples._2<Entity, String> author = resolveAuthor(message, entity);
    // An unresolved author returns false without recording the message; resolveAuthor has already
    // notified the maintainer.
    if (EntityOperations.equals(author._0(), null)) {
      return false;
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).isBanned(author._0())) {
      SeenMessageImpl.fromBannedUser(AssociationSemantics.getToOne(entity, "mailbox"), message, author._0());
      DnqUtils.getCurrentTransientSession().flush();
      return true;
    }
    Entity issue = findAssociatedIssue(message, entity);
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author._0());
      // Generated notifications are checked before any test on the issue, so such a message is
      // recorded even when no related issue was found.
      if (isYoutrackNotification(message, entity)) {
        return attachYoutrackNotification(issue, message, entity);
      }
      // Auto-reply detection only applies to messages tied to an existing issue; an auto-reply
      // with no issue falls through to issue creation.
      if (!EntityOperations.equals(issue, null) && isAutoReply(message, entity)) {
        return attachAutoReply(issue, message, entity);
      }
      // A comment is made only when the author may comment in the rule's project and can read the
      // issue; otherwise the message falls through, so a reply to an issue the author cannot read
      // becomes a new issue if the author may create one.
      if (!EntityOperations.equals(issue, null)) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_COMMENT, AssociationSemantics.getToOne(entity, "project"), author._0())) {
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, author._0(), issue)) {
            return createComment(author._0(), author._1(), issue, message, entity);
          }
        }
      }
      if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(entity, "project"), author._0())) {
        return createIssue(author._0(), author._1(), message, entity);
      }
      // An author who can neither comment nor create is recorded as lacking permissions, and the
      // message still counts as handled.
      SeenMessageImpl.noPermissionsUser(AssociationSemantics.getToOne(entity, "mailbox"), message, author._0());
      DnqUtils.getCurrentTransientSession().flush();
      return true;
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Calls getFrom only for its exception: a From header that cannot be parsed throws
   * MessagingException, which is logged and turns into false. The returned addresses are not
   * inspected.
   */
  private boolean hasValidFromField(FetchedMessage message, Entity entity) {
    try {
      message.getMessage().getFrom();
      return true;
    } catch (MessagingException e) {
      if (log.isWarnEnabled()) {
        log.warn("[Rejected] Fetched message [" + message.getId() + "] has invalid 'from' field", e);
      }
      return false;
    }
  }

  /**
   * Accepts a message only if it has a non-empty id, matches the rule's to filter, and either was
   * never seen by this mailbox or was seen with a status whose retry property is true. A
   * MessagingException while reading recipients counts as a corrupt message and rejects it. For a
   * seen message without a status, the default false for retry rejects it.
   */
  private boolean isAcceptable(String id, Message message, Entity entity) {
    if (id == null || id.length() == 0) {
      return false;
    }
    try {
      if (!matchesTo(message, entity)) {
        if (log.isDebugEnabled()) {
          log.debug("[Ignored] Fetched message doesn't match 'to' [id: " + id + "].");
        }
        return false;
      }
    } catch (MessagingException e) {
      if (log.isDebugEnabled()) {
        log.debug("[Ignored] Fetched message [" + id + "] is corrupted", e);
      }
      return false;
    }
    Entity seenMessage = SeenMessageImpl.findMessage(AssociationSemantics.getToOne(entity, "mailbox"), id);
    if (!EntityOperations.equals(seenMessage, null) && !(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(seenMessage, "status"), "retry", Boolean.class, false)) {
      if (log.isDebugEnabled()) {
        log.debug("[Rejected] Fetched message [id: " + id + "].");
      }
      return false;
    } else {
      if (log.isInfoEnabled()) {
        log.info("[Accepted] Fetched message [id: " + id + "].");
      }
      return true;
    }
  }

  /**
   * With a null or empty to setting every message matches. Otherwise only the To recipients are
   * compared, by exact and case-sensitive equality of the bare address, so with to set to a@x a
   * message sent to A@x does not match. Cc recipients are not examined, and a message with no To
   * header does not match.
   */
  private boolean matchesTo(final Message message, final Entity entity) throws MessagingException {
    boolean matches = true;
    if (isNotEmptyTo((String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null))) {
      matches = false;
      Address[] recipients = message.getRecipients(Message.RecipientType.TO);
      if (recipients != null) {
        matches = Sequence.fromIterable(Sequence.fromArray(recipients)).any(new IWhereFilter<Address>() {


          public boolean accept(final Address it) {
            return equal(((InternetAddress) it).getAddress(), PrimitiveAssociationSemantics.get(entity, "to", String.class, null));
          }
        });
      }
    }
    return matches;
  }

  private boolean isAutoReply(final FetchedMessage message, final Entity entity) throws MessagingException {
    boolean autoreply = false;
    final Message m = message.getMessage();
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "filterAutoReplies", Boolean.class, null)) {
      if (headerMatches(m, "From", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {

          return header.contains("mailer-daemon@") || header.startsWith("System Administrator");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Auto-Submitted", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {

          return header.contains("auto-");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Precedence", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {

          return header.equals("auto_reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Content-Type", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {

          // The whole header value must equal this string apart from case, so the same type
          // carrying further parameters, such as a boundary, does not match.
          return header.equalsIgnoreCase("multipart/report; report-type=delivery-status");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Subject", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {

          return header.startsWith("Delivery Status Notification") || header.startsWith("Undeliverable") || header.startsWith("Returned Mail:") || header.contains("autoreply") || header.contains(
            "Account signup");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Charisma", new _FunctionTypes._return_P1_E0<Boolean, String>() {


        public Boolean invoke(final String header) {
          // Presence alone is enough: any value of this header marks the message.
          return true;
        }
      })) {
        autoreply = true;
      }
    }
    return autoreply;
  }

  /**
   * Tests each line of autoReplyRegexes as a Java regex, first against the subject and then
   * against the stripped body with wiki markup removed. find matches anywhere, so an unanchored
   * line such as out of office hits the subject Re: out of office today. The first hit returns
   * true; with filterByRegexes off or no regexes stored nothing is filtered. split drops trailing
   * empty strings, but a blank line between two patterns becomes an empty pattern, which finds a
   * match in any subject. An invalid pattern throws PatternSyntaxException, which reaches the
   * catch in process.
   */
  private boolean isFilteredMessage(final FetchedMessage message, final Entity entity) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "filterByRegexes", Boolean.class, null) && (PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null) != null)) {
      String[] regexes = ((String) PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null)).split("\n");
      for (String regex : regexes) {
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(message.getSubject());
        if (matcher.find()) {
          return true;
        }
        // The body is stripped using the address set from getFromEmails before the wiki markup is
        // removed.
        String text = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getFromEmails(message, entity));
        text = CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(text).processSafe();
        matcher = p.matcher(text);
        if (matcher.find()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Decided from the Message-ID alone through SendNotificationJob.isYoutrackGeneratedMessageId;
   * the rule entity is not consulted.
   */
  private boolean isYoutrackNotification(final FetchedMessage message, final Entity entity) {
    String id = MessageIdUtils.getMessageId(message.getMessage());
    return SendNotificationJob.isYoutrackGeneratedMessageId(id);
  }

  /**
   * Looks up each related id of the message, then its own id, among messages this mailbox has
   * seen, returning the issue of the first one whose issue exists and is not deleted. If none
   * hits, an issue id is parsed from the raw subject using the project's short name and that issue
   * is loaded. Returns null when both fail, which keeps processMessage off the auto-reply and
   * comment paths.
   */
  private Entity findAssociatedIssue(final FetchedMessage message, final Entity entity) throws MessagingException {
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds()).concat(Sequence.fromIterable(Sequence.singleton(message.getId())))) {
      Entity seenMessage = SeenMessageImpl.findRelatedMessage(AssociationSemantics.getToOne(entity, "mailbox"), relatedId);
      Entity seenMessageIssue = !EntityOperations.equals(seenMessage, null) ? AssociationSemantics.getToOne(seenMessage, "issue") : null;
      // A deleted issue is passed over and the search moves on to the next id.
      if (!EntityOperations.equals(seenMessageIssue, null) && !((Boolean) PrimitiveAssociationSemantics.get(seenMessageIssue, "deleted", Boolean.class, null))) {
        return seenMessageIssue;
      }
    }
    String issueId = FetchedMessage.getSubjectIssueId((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null), message.getRawSubject());
    if ((issueId != null) && (issueId.length() > 0)) {
      Entity issue = IssueImpl.fromId(issueId);
      if (!EntityOperations.equals(issue, null)) {
        return issue;
      }
    }
    return null;
  }

  /**
   * Delegates to the rule's from policy with the sender's name and address; the second element of
   * the pair is handed on as the password argument to the notification calls. When no user comes
   * back, the maintainer is notified and the result is still returned for the caller to reject.
   */
  private Tuples._2<Entity, String> resolveAuthor(final FetchedMessage message, final Entity entity) throws MessagingException {
    Tuples._2<Entity, String> author = ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "fromPolicy"), "FromPolicy")).resolveUser(message.getFromName(), message.getFromEmail(),
      AssociationSemantics.getToOne(entity, "fromPolicy"));
    if ((author == null) || EntityOperations.equals(author._0(), null)) {
      NotificationsService.getInstance().notifyCantResolveUser(AssociationSemantics.getToOne(entity, "project"), message, AssociationSemantics.getToOne(entity, "maintainer"));
    }
    return author;
  }

  /**
   * Creates the issue in the rule's project with the author as reporter, fills summary and
   * description, relates it to the first other issue of the project with the same summary, then
   * runs newIssueCommand. On command success it adds watchers, records the message as creating the
   * issue, flushes and notifies; on failure it reverts the session, records the failure only when
   * allowed, and returns false.
   */
  private boolean createIssue(final Entity author, final String password, final FetchedMessage message, final Entity entity) throws MessagingException {
    final Entity issue = IssueImpl.constructor(author, AssociationSemantics.getToOne(entity, "project"));
    // With originalTimestamps on, created and updated move back to the received date only when
    // that date is earlier than the creation time at millisecond precision; a later received date
    // leaves both unchanged.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null) && (DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT,
      (Long) PrimitiveAssociationSemantics.get(issue, "created", null), DateTimeFieldType.millisOfSecond()))) {
      PrimitiveAssociationSemantics.set(issue, "created", message.getRecievedDate());
      PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
    }
    // A null or empty subject gets a localized summary built from the author's full name.
    if (isEmptySubject(message.getSubject())) {
      PrimitiveAssociationSemantics.set(issue, "summary", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Email_issue_from_{author_name}", new Object[]{PrimitiveAssociationSemantics.get(author,
        "fullName", String.class, null)}), String.class);
    } else {
      PrimitiveAssociationSemantics.set(issue, "summary", message.getSubject(), String.class);
    }
    String description = message.getTextBody();
    // A new issue has no attachment names yet, so an empty set is passed; createComment passes the
    // names already on the issue.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.fromSet(new HashSet<String>()));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        // Each added attachment may rewrite image references in the description, one attachment at
        // a time.
        description = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(description, attach, attachmentsVisitor, entity);
      }
    }
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
    // another issue of the project with the same summary gets linked to the new one
    Entity linkedIssue = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues")).where(new IWhereFilter<Entity>() {


      // Exact, case-sensitive summary match that skips the new issue itself; every issue of the
      // project is scanned and the first match in that sequence's order wins.
      public boolean accept(final Entity it) {
        return equal(PrimitiveAssociationSemantics.get(it, "summary", String.class, null), PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)) && !EntityOperations.equals(it, issue);
      }
    }));
    if (!EntityOperations.equals(linkedIssue, null)) {
      // A failure of the link command is only logged, and issue creation carries on.
      try {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).applyCommand("relates to " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue), issue);
      } catch (LogicException e) {
        if (log.isWarnEnabled()) {
          log.warn("[Aborted] Can't create link between " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " and " + ((IssueImpl) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(
            linkedIssue), e);
        }
      }
    }
    // Evaluated before the command runs. If the same message comes back after an earlier failure
    // recorded COMMAND_FAILED, this is false, so neither the maintainer notification nor a new
    // failure record happens again.
    boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).shouldNotifyAboutCommandFailure(message, entity);
    if (applyCommand((String) PrimitiveAssociationSemantics.get(entity, "newIssueCommand", String.class, null), issue, message, notifyAboutCommandFailure, entity)) {
      addWatchers(message, issue, entity);
      SeenMessageImpl.issueCreated(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
      DnqUtils.getCurrentTransientSession().flush();
      NotificationsService.getInstance().notifyAboutIssue(issue, author, password, AssociationSemantics.getToOne(entity, "maintainer"), message);
      return true;
    } else {
      // The revert comes before the failure record, so the flush below only carries what
      // commandFailed adds.
      DnqUtils.getCurrentTransientSession().revert();
      if (notifyAboutCommandFailure) {
        SeenMessageImpl.commandFailed(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
        DnqUtils.getCurrentTransientSession().flush();
      }
      return false;
    }
  }

  /**
   * True for a message this mailbox has never seen or has seen with any status other than
   * COMMAND_FAILED; false only for a recorded COMMAND_FAILED status.
   */
  private boolean shouldNotifyAboutCommandFailure(final FetchedMessage message, final Entity entity) {
    Entity seenMessage = SeenMessageImpl.findMessage(AssociationSemantics.getToOne(entity, "mailbox"), message.getId());
    return EntityOperations.equals(seenMessage, null) || !EntityOperations.equals(AssociationSemantics.getToOne(seenMessage, "status"), SeenMessageStatusImpl.COMMAND_FAILED.get());
  }

  /**
   * Builds the comment text from a ==subject== heading followed by the stripped body with image
   * references rewritten. The heading is added only when the subject is non-empty and differs from
   * the issue summary, e.g. subject Re: Crash on an issue summarized Crash gives ==Re: Crash== and
   * a newline. Then the comment is created and newCommentCommand applied, with the same success
   * and failure handling as createIssue.
   */
  private boolean createComment(final Entity author, final String password, final Entity issue, final FetchedMessage message, final Entity entity) throws MessagingException {
    StringBuilder builder = new StringBuilder();
    if (isNotEmptySubject(message.getSubject()) && notEqual(message.getSubject(), PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))) {
      builder.append("==").append(message.getSubject()).append("==\n");
    }
    String text = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getFromEmails(message, entity));
    StringBuilder attachmentsBuilder = new StringBuilder();
    // Names of the attachments already on the issue are passed to getAttachments.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(
      issue)).select(new ISelector<Entity, String>() {


      public String select(final Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    })));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        attachmentsBuilder.append("[file:").append(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).getName(attach)).append("] ");
        text = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(text, attach, attachmentsVisitor, entity);
      }
    }
    builder.append(text);
    // Empty means no heading and no body text, e.g. a subject equal to the summary together with
    // an empty stripped body; such a message is reverted and recorded as invalid format, returning
    // false.
    if (builder.length() > 0) {
      Entity comment = IssueCommentImpl.constructor(builder.toString(), author, issue);
      if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null) && (DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT,
        (Long) PrimitiveAssociationSemantics.get(comment, "created", null), DateTimeFieldType.millisOfSecond()))) {
        PrimitiveAssociationSemantics.set(comment, "created", message.getRecievedDate());
      }
      boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).shouldNotifyAboutCommandFailure(message, entity);
      if (applyCommand((String) PrimitiveAssociationSemantics.get(entity, "newCommentCommand", String.class, null), issue, message, notifyAboutCommandFailure, entity)) {
        addWatchers(message, issue, entity);
        SeenMessageImpl.commentCreated(AssociationSemantics.getToOne(entity, "mailbox"), message, comment);
        DnqUtils.getCurrentTransientSession().flush();
        // With originalTimestamps on, the issue's updated time is set to the received date in a
        // second flush; unlike created, it is set even when the received date is later than the
        // current value.
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null)) {
          PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
          DnqUtils.getCurrentTransientSession().flush();
        }
        NotificationsService.getInstance().notifyAboutComment(comment, author, password, AssociationSemantics.getToOne(entity, "maintainer"), message);
        return true;
      } else {
        DnqUtils.getCurrentTransientSession().revert();
        if (notifyAboutCommandFailure) {
          SeenMessageImpl.commandFailed(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
          DnqUtils.getCurrentTransientSession().flush();
        }
        return false;
      }
    } else {
      DnqUtils.getCurrentTransientSession().revert();
      SeenMessageImpl.invalidEmailFormat(AssociationSemantics.getToOne(entity, "mailbox"), message);
      DnqUtils.getCurrentTransientSession().flush();
      return false;
    }
  }

  /**
   * Records the auto-reply against the issue without creating a comment and reports the message as
   * handled.
   */
  private boolean attachAutoReply(final Entity issue, final FetchedMessage message, final Entity entity) throws MessagingException {
    SeenMessageImpl.autoReply(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
    DnqUtils.getCurrentTransientSession().flush();
    return true;
  }

  /**
   * Records the notification against the issue, which may be null, without creating anything, and
   * reports the message as handled.
   */
  private boolean attachYoutrackNotification(final Entity issue, final FetchedMessage message, final Entity entity) throws MessagingException {
    SeenMessageImpl.youtrackNotification(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
    DnqUtils.getCurrentTransientSession().flush();
    return true;
  }

  /**
   * Records the message as filtered but returns false, so process does not count it as processed
   * and never sets DELETED on it, even with deleteAfterFetch on.
   */
  private boolean registerFilteredMessage(final FetchedMessage message, final Entity entity) throws MessagingException {
    SeenMessageImpl.filteredMessage(AssociationSemantics.getToOne(entity, "mailbox"), message);
    DnqUtils.getCurrentTransientSession().flush();
    return false;
  }

  /**
   * Collects, in insertion order and without duplicates, the addresses handed to
   * getStrippedTextBody: the rule's to address, the SMTP sender when SMTP is enabled, and the
   * fromEmail of the first SeenMessage found for each related id. That lookup queries all
   * SeenMessage entities by id, not only those of this mailbox.
   */
  private Set<String> getFromEmails(final FetchedMessage message, final Entity entity) throws MessagingException {
    Set<String> fromEmails = SetSequence.fromSet(new LinkedHashSet<String>());
    String ruleNotificationsFromEmail = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity);
    if ((ruleNotificationsFromEmail != null) && (ruleNotificationsFromEmail.length() > 0)) {
      SetSequence.fromSet(fromEmails).addElement(ruleNotificationsFromEmail);
    }
    // enableSmtp on the notificationsConfig bean is unboxed directly, so a null value would throw
    // NullPointerException.
    if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) && isNotEmptySmtpFrom((String) PrimitiveAssociationSemantics.get(
      (Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null))) {
      SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null));
    }
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds())) {
      Entity seenMessage = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", relatedId)));
      if (!EntityOperations.equals(seenMessage, null) && isNotEmptyFromEmail((String) PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null))) {
        SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null));
      }
    }
    return fromEmails;
  }

  /**
   * Rewrites references to one image attachment into the wiki image markup !name!: first
   * cid:contentId, optionally in square brackets, when the visitor knows a content id for the file
   * name, then [image: name] with any spacing after the colon. Both searches ignore case and quote
   * the id and the name between \Q and \E; names containing \E are skipped, since that sequence
   * would end the quoted part early. Non-image attachments leave the text unchanged. With content
   * id abc and file shot.png, [cid:abc] becomes !shot.png!.
   */
  private String replaceAttachRefs(String text, final Entity attachment, final AttachmentCollectorPartsVisitor attachmentsVisitor, final Entity entity) {
    String fileName = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
    if (fileName.indexOf("\\E") < 0 && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).isImage(attachment)) {
      String contentId = attachmentsVisitor.getContentId(fileName);
      if (contentId != null && contentId.length() > 0) {
        Pattern pattern = Pattern.compile("\\[?cid:\\Q" + contentId + "\\E\\]?", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        // quoteReplacement keeps a dollar sign or backslash in the name from being read as a group
        // reference by replaceAll.
        fileName = Matcher.quoteReplacement(fileName);
        text = matcher.replaceAll("!" + fileName + "!");
      }
      Pattern pattern = Pattern.compile("\\[image:\\s*\\Q" + fileName + "\\E\\]", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(text);
      fileName = Matcher.quoteReplacement(fileName);
      text = matcher.replaceAll("!" + fileName + "!");
    }
    return text;
  }

  /**
   * A null, empty or blank command counts as success without touching the issue. Otherwise the
   * placeholders are substituted and the command is applied to the issue with the rule's
   * maintainer as temporary principal, not the mail author, and the principal is unset in finally.
   * A command list with errors returns false and, when notifyAboutCommandFailure is set, sends
   * those errors to the maintainer.
   */
  private boolean applyCommand(String commandText, final Entity issue, final FetchedMessage message, final boolean notifyAboutCommandFailure, final Entity entity) throws MessagingException {
    if (isEmptyCommand((commandText == null ? null : commandText.trim()))) {
      return true;
    }
    // Double quotes in the substituted values are backslash-escaped. For example, a sender address
    // a"b@x becomes a\"b@x, so it can sit inside a quoted command argument. Trailing backslashes are
    // dropped, since the command parser would read one before the closing quote as its escape.
    String command = commandText.replace(FROM_VARIABLE, message.getFromEmail().replaceAll("\\\\+$", "").replace("\"", "\\\"")).replace(TO_VARIABLE, message.getRecipients(MimeMessage.RecipientType.TO).replaceAll("\\\\+$", "").replace("\"", "\\\""))
      .replace(CC_VARIABLE, message.getRecipients(MimeMessage.RecipientType.CC).replaceAll("\\\\+$", "").replace("\"", "\\\""));
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
      ICommandList commandList = CommandUtil.applyCommandToIssue(issue, command, false);
      if (!commandList.hasErrors()) {
        return true;
      }
      if (notifyAboutCommandFailure) {
        NotificationsService.getInstance().notifyCantExecuteCommand(commandList, AssociationSemantics.getToOne(entity, "project"), message, AssociationSemantics.getToOne(entity, "maintainer"));
      }
      return false;
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * With starRecipients on, each address from the message's recipients that equals some user's
   * email property gets that user's star tag on the issue; only the first user found per address
   * is starred, and addresses with no matching user are skipped.
   */
  private void addWatchers(final FetchedMessage message, final Entity issue, final Entity entity) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "starRecipients", Boolean.class, null)) {
      for (String recipient : Sequence.fromIterable(message.getRecipients())) {
        Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", recipient)));
        if (!EntityOperations.equals(user, null)) {
          IssueTagImpl.addTag(issue, user, IssueTagImpl.getStar());
        }
      }
    }
  }

  /**
   * The rule's to address serves as the notifications sender address that getFromEmails puts
   * first.
   */
  private String getNotificationsFromEmail(final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null);
  }

  /**
   * Writes the rule's settings to the info log over several lines; the regexes line appears only
   * when regexes are stored. The from policy's display name is logged only up to its first colon,
   * e.g. X: details logs X, so it is expected to contain a colon; with none, indexOf gives -1 and
   * substring throws.
   */
  public void log(final Entity entity) {
    if (log.isInfoEnabled()) {
      log.info(
        "[Settings] Project short name [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null) + "], mailbox url [" + ((MailboxImpl) DnqUtils
          .getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).getUrl(AssociationSemantics.getToOne(entity, "mailbox")) + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] Folder [" + ((String) PrimitiveAssociationSemantics.get(entity, "folder", String.class, null)) + "], to [" + ((String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null)) + "], " +
        "ignore auto replies [" + PrimitiveAssociationSemantics.get(entity, "filterAutoReplies", Boolean.class, null) + "], filter by regexes [" + PrimitiveAssociationSemantics.get(entity, "filterByRegexes", Boolean.class, null) +
        "]");
    }
    if (isNotEmptyRegexes((String) PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null))) {
      if (log.isInfoEnabled()) {
        log.info("[Settings] Autoreply regexes [" + (((String) PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null))).toString() + "]");
      }
    }
    String name = DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(AssociationSemantics.getToOne(entity, "fromPolicy"), "FromPolicy").getDisplayName(AssociationSemantics.getToOne(entity, "fromPolicy"));
    if (log.isInfoEnabled()) {
      log.info("[Settings] From policy [" + name.substring(0, name.indexOf(":")) + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] New issue command [" + (String) PrimitiveAssociationSemantics.get(entity, "newIssueCommand", String.class, null) + "], new comment command [" + (String) PrimitiveAssociationSemantics.get(entity,
        "newCommentCommand", String.class, null) + "]");
    }
    if (log.isInfoEnabled()) {
      log.info("[Settings] Star recipients [" + PrimitiveAssociationSemantics.get(entity, "starRecipients", Boolean.class, null) + "], delete after fetch [" + PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch",
        Boolean.class, null) + "]");
    }
  }

  /**
   * Creates a new MailRule entity through the instance that run registered, found by type name
   * with a null entity.
   */
  public static Entity constructor() {
    return ((MailRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns true on the first value of the named header that satisfies the predicate, testing each
   * value of a repeated header; an absent header, for which getHeader returns null, gives false.
   */
  private static boolean headerMatches(Message message, String headerName, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> predicate) throws MessagingException {
    String[] headers = message.getHeader(headerName);
    if (headers != null) {
      for (String header : headers) {
        if (predicate.invoke(header)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Null-safe emptiness checks, one per call site; each treats null the same as the empty string.
   */
  public static boolean isNotEmptyTo(final String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
   */
  private static boolean equal(final Object o1, final Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  public static boolean isEmptySubject(final String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Negation of equal, e.g. null against a gives true and null against null gives false.
   */
  private static boolean notEqual(final Object o1, final Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }

  public static boolean isNotEmptySubject(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySmtpFrom(final String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyFromEmail(final String str) {
    return str != null && str.length() > 0;
  }

  /**
   * applyCommand passes the trimmed command, so a command made only of spaces counts as empty.
   */
  public static boolean isEmptyCommand(final String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmptyRegexes(final String str) {
    return str != null && str.length() > 0;
  }
}
