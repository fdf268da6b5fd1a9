/*
 * Implements the persistent behaviour of user entities: display names, login validation, banning,
 * passwords, per-session guest profiles, permission and group resolution, issue visibility
 * filtering, issue and comment drafts, notification queueing and merging one user into another.
 * Most instance methods receive the user entity as a trailing _this parameter and reach sibling
 * methods through the instance registered under "User" instead of calling them directly. For the
 * resident user inside request processing, permissions, roles and groups are cached in session
 * fields that are filled lazily under a lock on the interned login and dropped by
 * clearSessionPermission. Other users and non-request threads compute the same data from the store
 * on each call. The central structure maps each permission to a set of projects, where an empty
 * set means the permission holds on every project.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.crypto.MessageDigestUtil;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.notificationTemplates.BackupStatus_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.ImportStatus_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueCommentJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueComment_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueNotice_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueVoteJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.IssueVote_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NewIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.NoticeIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.Reason;
import jetbrains.charisma.notificationTemplates.ResolveIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.ResolveIssue_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.UpdatedIssueJabber_HtmlTemplateComponent;
import jetbrains.charisma.notificationTemplates.UpdatedIssue_HtmlTemplateComponent;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.NotificationAnalyzerJob;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.user.avatar.AvatarImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.notifications.runtime.MapEntry;
import jetbrains.mps.webr.notifications.runtime.NotificationTemplateCallHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps no per-user state of its own: the entity is always passed in, and the static lookups
 * DnqUtils.getPersistentClassInstance(entity, "User") used throughout the class resolve to the
 * instance that run registers.
 */
public class UserImpl extends BasePersistentClassImpl {

  public static int WELCOME_TABS_TOTAL = 2;
  public static int MAX_FIELD_LENGTH = 50;
  public static final String VOTED_ISSUES_VIEW_NAME = "Voted Issues";
  /**
   * Prefix of every delegation error raised by tryDelegatePermissions, followed by the
   * permission's visible name and optionally " on all projects" or " on project <name>".
   */
  public static final String PRINCIPAL_INVOLVE_MESSAGE = "Can't grant permission, that you haven't: ";

  /**
   * Permission-to-project map shared by all guest sessions, built on the first guest
   * loadPermissions and reset by invalidateGuestPermissions; because the same map instance is
   * stored in many sessions, it must be treated as read-only by callers.
   */
  private static Map<Entity, Set<Entity>> GUEST_PERMISSIONS;

  // guest profiles, keyed by a token object kept in each guest's session
  private static WeakHashMap<Object, Entity> guestProfiles = new WeakHashMap<Object, Entity>();

  /**
   * Builds the notification mail subject as "[<app name>, <header value>] Issue <id>: <summary>".
   */
  private static _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super CharismaNotificationHeader> MAIL_SUBJECT_FUNCTION = new _FunctionTypes._return_P3_E0<String, Entity, Entity, CharismaNotificationHeader>() {
    // The user argument is not used, so every recipient gets the same subject. Example:
    // application name "Tracker", header value "Updated", issue id "ABC-12" and summary "Crash"
    // produce "[Tracker, Updated] Issue ABC-12: Crash".
    public String invoke(Entity issue, Entity user, CharismaNotificationHeader header) {
      return "[" + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + ", " + header.value + "] Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ": " + (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    }
  };

  /**
   * Registers this object as the persistent class instance for "User"; the many ((UserImpl)
   * DnqUtils.getPersistentClassInstance(x, "User")) lookups in this class go through that
   * registry.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("User", this);
  }

  @Override
  public void destructor(final Entity _this) {
    // Logs with getVisibleNameWithLogin so the security log keeps the login even for users that
    // have a full name, then hands over to the base destructor.
    SecurityLog.info("user " + ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getVisibleNameWithLogin(_this) + " deleted");
    super.destructor(_this);
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity _this) {
    // Runs before the session flushes: rejects logins containing a space, then backfills fullName
    // from the login when the login changed in this session and no full name was given.
    String login = (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>");
    if (!isValidLogin(login)) {
      // The exception carries the entity only when it is non-null; the same null-or-entity pattern
      // is used for every constraint error in this class.
      throw EntityOperations.equals(_this, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Restricted character ' ' in the name")) : new ConstraintsValidationException(new UserConstraintValidationException("Restricted character ' ' in the name", (TransientEntity) _this));
    }
    // Example: a new user with login "tester" and no full name is flushed with fullName "tester";
    // a user whose login did not change in this session keeps an empty fullName.
    if (EntityOperations.hasChanges((TransientEntity) _this, "login") && StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null))) {
      PrimitiveAssociationSemantics.set(_this, "fullName", (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>"), String.class);
    }
  }

  /**
   * Called with null from the public constructor before any entity exists, so a license failure
   * leaves no half-built user and the error carries no entity; it holds the same monitor as
   * canBeCreatedManually, which Java locks allow to re-enter.
   */
  private void checkLisenceOnCreation(final Entity entity) {
    synchronized (CharismaLicenseChecker.class) {
      if (!canBeCreatedManually()) {
        throw EntityOperations.equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create user due to license restrictions.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't create user due to license restrictions.", (TransientEntity) entity));
      }
    }
  }

  /**
   * Prefers fullName and falls back to the login when fullName is null or empty, as
   * StringUtils.isEmpty treats both the same.
   */
  public String getVisibleName(final Entity _this) {
    return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null);
  }

  /**
   * Example: fullName "Build Bot" with login "bot" gives "Build Bot (bot)"; with no full name the
   * result is just "bot", without parentheses.
   */
  public String getVisibleNameWithLogin(final Entity _this) {
    return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null) + " (" + (String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") + ")";
  }

  /**
   * Starts from getVisibleNameWithLogin and appends a single space plus the email only when the
   * email is non-empty, so users without email get no trailing space.
   */
  public String getVisibleNameWithLoginAndEmail(final Entity _this) {
    String result = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getVisibleNameWithLogin(_this);
    if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(_this, "email", String.class, null))) {
      result += ' ' + (String) PrimitiveAssociationSemantics.get(_this, "email", String.class, null);
    }
    return result;
  }

  /**
   * Regular users get their stored profile link; the guest account is shared by all anonymous
   * visitors, so each guest session gets its own profile instead.
   */
  public Entity getUserProfile(final Entity _this) {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isGuest(_this)) {
      return AssociationSemantics.getToOne(_this, "profile");
    }
    //return profile for guest;
    if (!BaseApplication.isInsideRequestProcessing()) {
      // Guest profiles are keyed by a session field, so without a request there is no session to
      // look up and the call fails here.
      throw new NullPointerException("Session is null!");
    }
    // The key is a token object kept in the guest's session, so each session has its own profile
    // for as long as the session holds the token.
    synchronized (guestProfiles) {
      Serializable key = (Serializable) BaseApplication.getSessionField("guestProfileKey", true);
      if (key == null) {
        // An empty Object[] works as a key because arrays use identity equality and hashing, so
        // each session's key matches only itself; it is also Serializable, as the session field
        // requires.
        key = new Object[0];
        BaseApplication.setSessionField("guestProfileKey", key, true);
      }
      // A WeakHashMap entry disappears once the session no longer references its key and the key
      // is collected, after which a new profile would be created for that session.
      Entity profile = guestProfiles.get(key);
      if (EntityOperations.equals(profile, null)) {
        profile = new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            // Builds the guest profile with no owning entity and marks it temporary, unlike
            // profiles that constructor attaches to stored users.
            Entity profileEntity = UserProfileImpl.constructor(null);
            profileEntity.markAsTemporary();
            return profileEntity;
          }
        }.invoke();
        guestProfiles.put(key, profile);
      }
      return profile;
    }
  }

  public boolean isBanned(final Entity _this) {
    return (Boolean) PrimitiveAssociationSemantics.get(_this, "banned", Boolean.class, null);
  }

  /**
   * True when the banned property was modified in the current transient session and the change has
   * not been flushed yet.
   */
  public boolean bannedHasChanges(final Entity _this) {
    return EntityOperations.hasChanges((TransientEntity) _this, "banned");
  }

  public void setBanned(final boolean newValue, final Entity _this) {
    // Banning refuses to act on the resident user, so an administrator cannot lock themselves out
    // through this method.
    if (newValue) {
      if (EntityOperations.equals(CurrentUserResidence.getResident(), _this)) {
        throw EntityOperations.equals(_this, null) ? new ConstraintsValidationException(new UserConstraintValidationException("User can't ban himself!")) : new ConstraintsValidationException(new UserConstraintValidationException("User can't ban himself!", (TransientEntity) _this));
      }
      PrimitiveAssociationSemantics.set(_this, "banned", Boolean.valueOf(true), Boolean.class);
    } else {
      // unban
      if (((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isBanned(_this) && !canBeCreatedManually()) {
        throw EntityOperations.equals(_this, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't unban user due to license restrictions.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't unban user due to license restrictions.", (TransientEntity) _this));
      }
      PrimitiveAssociationSemantics.set(_this, "banned", Boolean.valueOf(false), Boolean.class);
    }
  }

  public String getScrambledEmail(final Entity _this) {
    // Each '.' becomes " dot " and each '@' becomes " at " (both patterns escaped for regex); for
    // example "a.b" becomes "a dot b". A null email yields null rather than an empty string.
    return ((String) PrimitiveAssociationSemantics.get(_this, "email", String.class, null)) != null ? ((String) PrimitiveAssociationSemantics.get(_this, "email", String.class, null)).replaceAll("\\.", " dot ").replaceAll("\\@", " at ") : null;
  }

  public void updatePassword(final String notHashedPassword, final Entity _this) {
    // Compares the sha256 of the candidate with the stored password value and writes through
    // setHashed only when they differ, so submitting the current password again leaves the entity
    // unmodified.
    if (!ObjectUtils.equals(MessageDigestUtil.sha256(notHashedPassword), (String) PrimitiveAssociationSemantics.get(_this, "password", String.class, null))) {
      PrimitiveAssociationSemantics.setHashed(_this, "password", notHashedPassword);
    }
  }

  public Entity getMostRelatedGroup(final Entity issue, final Entity _this) {
    // Candidates are the user's groups including the All Users group, limited to groups that have
    // an icon, ordered by their user count.
    Iterable<Entity> byCount = SortOperations.sort(new TreeKeepingEntityIterable(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroups(_this), "UserGroup", new QueryTree.UnaryNot(new QueryTree.LinkEqual("icon", null))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsersCount(it);
      }
    }), true);
    // Without an issue the answer is simply the last group in that ordering, or whatever getLast
    // yields when no group has an icon.
    if (EntityOperations.equals(issue, null)) {
      return QueryOperations.getLast(byCount);
    }

    // r starts at -1 so a group with relevance 0 can still win; only strictly greater relevance
    // replaces the current choice, so ties keep the group that came first in the sort. Example:
    // relevances 2, 5, 5 select the second group.
    final Wrappers._int r = new Wrappers._int(-1);
    final Wrappers._T<Entity> ug = new Wrappers._T<Entity>(null);
    Sequence.fromIterable(byCount).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        int gr = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getRelevance(issue, it);
        if (gr > r.value) {
          r.value = gr;
          ug.value = it;
        }
      }
    });
    return ug.value;
  }

  public Entity getMostRelatedGroup(final Entity _this) {
    // Passing a null issue selects the count-only branch of the two-argument form.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getMostRelatedGroup(null, _this);
  }

  public boolean isOnline(final Entity _this) {
    // Both conditions must hold: the session manager reports the user online and the stored
    // profile has not disabled online-status tracking; the profile is read through the link, not
    // through getUserProfile.
    return SessionManager.isOnline(_this) && !(Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "profile"), "disableTrackingOnlineStatus", Boolean.class, null);
  }

  public void updateLastActivity(final Entity _this) {
    // no-op
  }

  public boolean hasOverdueActivities(final Entity _this) {
    // True as soon as one of the user's activities is in the OVERDUE state.
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Activity", AssociationSemantics.getToMany(_this, "activities")), "Activity", new QueryTree.LinkEqual("state", ActivityStateImpl.OVERDUE)));
  }

  public int getActivitiesCount(final Entity _this) {
    // Counts every activity whose state is anything other than RESOLVED, so overdue activities are
    // included in the total.
    return QueryOperations.getSize(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Activity", AssociationSemantics.getToMany(_this, "activities")), "Activity", new QueryTree.UnaryNot(new QueryTree.LinkEqual("state", ActivityStateImpl.RESOLVED))));
  }

  public void autoWatchIssue(final Entity issue, final Entity _this) {
    // Uses the user's "Watched Issues" tag, asking IssueTagImpl.getTag with its flag set to true,
    // and links the issue through the two-sided issues/tags association.
    Entity tag = IssueTagImpl.getTag(_this, "Watched Issues", true);
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
  }

  public void notifyNewIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity _this) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).getHistoryUpdatedBy(job.nonHistoricalIssue), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
      public String invoke(final Entity p, final Entity r, final Entity u, final Reason rs) {
        // Renders before recording the user as notified via addAndCheckIfNotified, so a failing
        // template leaves no notification record for this user.
        String text = new NotificationTemplateCallHandler(new NewIssue_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("reason", rs.getEmailReason()), new MapEntry("from", u)).render();
        ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
        return text;
      }
    }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Reason rs) {
        // The instant-message body only renders and records nothing, unlike the email body.
        return new NotificationTemplateCallHandler(new NewIssueJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("reason", rs.getJabberReason())).render();
      }
    }, CharismaNotificationHeader.CREATED_ISSUE, reason, _this);
  }

  public void notifyResolveIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity _this) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).getHistoryUpdatedBy(job.nonHistoricalIssue), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Entity u, Reason rs) {
        // Email text is produced only when this user is the issue's current assignee; for anyone
        // else the email callback returns null.
        if (EntityOperations.equals(AssociationSemantics.getToOne(job.nonHistoricalIssue, "assignee"), _this)) {
          String text = new NotificationTemplateCallHandler(new ResolveIssue_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("prevIssue", p), new MapEntry("reason", rs.getEmailReason()), new MapEntry("from", u)).render();
          ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
          return text;
        }
        return null;
      }
    }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Reason rs) {
        // The instant-message callback has no assignee check, so every recipient queued here can
        // receive the instant-message form.
        return new NotificationTemplateCallHandler(new ResolveIssueJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("reason", rs.getJabberReason())).render();
      }
    }, CharismaNotificationHeader.ASSIGNED_ISSUE, reason, _this);
  }

  public void notifyUpdatedIssue(final NotificationAnalyzerJob job, final Reason reason, final Entity _this) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).getHistoryUpdatedBy(job.nonHistoricalIssue), new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Entity u, Reason rs) {
        // The one-element array lets the template report back whether it found changes to show; an
        // update with nothing to show returns null and does not record the user as notified.
        final boolean[] hasChanges = new boolean[1];
        String text = new NotificationTemplateCallHandler(new UpdatedIssue_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", job.nonHistoricalIssue), new MapEntry("current", r), new MapEntry("prevIssue", p), new MapEntry("reason", rs.getEmailReason()), new MapEntry("hasChanges", hasChanges), new MapEntry("from", u)).render();
        if (hasChanges[0]) {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
          return text;
        }
        return null;
      }
    }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Reason rs) {
        final boolean[] hasChanges = new boolean[1];
        // Same hasChanges handshake as the email body: the instant-message text is returned only
        // when the template set the flag.
        String text = new NotificationTemplateCallHandler(new UpdatedIssueJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("current", job.nonHistoricalIssue), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("prevIssue", p), new MapEntry("reason", rs.getJabberReason()), new MapEntry("hasChanges", hasChanges)).render();
        return hasChanges[0] ? text : null;
      }
    }, CharismaNotificationHeader.UPDATED_ISSUE, reason, _this);
  }

  public void notifyIssueVotesChanged(final NotificationAnalyzerJob job, final Entity voter, final Reason reason, final Entity _this) {
    // Decided once when the notification is queued: if the voter is no longer among the issue's
    // voters the change was a vote removal, and both callbacks capture that value.
    final boolean unvote = !QueryOperations.contains(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(job.nonHistoricalIssue, "voters")), voter);
    ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, voter, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Entity u, Reason rs) {
        final boolean[] hasChanges = new boolean[1];
        String text = new NotificationTemplateCallHandler(new IssueVote_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", job.nonHistoricalIssue), new MapEntry("prev", p), new MapEntry("reason", rs.getEmailReason()), new MapEntry("hasChanges", hasChanges), new MapEntry("from", u), new MapEntry("unvote", Boolean.valueOf(unvote))).render();
        if (hasChanges[0]) {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
          return text;
        }
        return null;
      }
    }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
      public String invoke(Entity p, Entity r, Reason rs) {
        final boolean[] hasChanges = new boolean[1];
        String text = new NotificationTemplateCallHandler(new IssueVoteJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("prev", p), new MapEntry("reason", rs.getJabberReason()), new MapEntry("hasChanges", hasChanges), new MapEntry("from", voter), new MapEntry("unvote", Boolean.valueOf(unvote))).render();
        return hasChanges[0] ? text : null;
      }
    }, CharismaNotificationHeader.ISSUE_VOTE, reason, _this);
  }

  public void notifyIssueNoticed(final NotificationAnalyzerJob job, final Reason reason, final Entity user, final boolean leader, final Entity who, final Entity _this) {
    // Nothing is queued unless the recipient's stored profile has recieveTouchNotifications
    // enabled.
    if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(_this, "profile"), "recieveTouchNotifications", Boolean.class, null)) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, who, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Entity u, Reason rs) {
          String text = new NotificationTemplateCallHandler(new IssueNotice_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("reason", rs.getEmailReason()), new MapEntry("leader", Boolean.valueOf(leader)), new MapEntry("who", u)).render();
          ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
          return text;
        }
      }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Reason rs) {
          return new NotificationTemplateCallHandler(new NoticeIssueJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("reason", rs.getJabberReason()), new MapEntry("leader", Boolean.valueOf(leader)), new MapEntry("who", who)).render();
        }
      }, CharismaNotificationHeader.ISSUE_NOTICE, reason, _this);
    }
  }

  public void notifyIssueComment(final NotificationAnalyzerJob job, final Entity comment, final Reason reason, final Entity _this) {
    // Users who cannot READ the comment are not queued at all.
    if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(_this, OperationImpl.READ, comment)) {
      Entity updatedBy = AssociationSemantics.getToOne(comment, "updatedBy");
      // A comment that was never edited has no updatedBy, so its author is used as the sender.
      final Entity updater = EntityOperations.equals(updatedBy, null) ? AssociationSemantics.getToOne(comment, "author") : updatedBy;
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).deferredNotify(job, MAIL_SUBJECT_FUNCTION, updater, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Entity u, Reason rs) {
          // The READ check is repeated inside each callback, so access is evaluated at render time
          // as well as at queue time.
          if (((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(_this, OperationImpl.READ, comment)) {
            String text = new NotificationTemplateCallHandler(new IssueComment_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("comment", comment), new MapEntry("reason", rs.getEmailReason()), new MapEntry("from", u)).render();
            ((IssueImpl) DnqUtils.getPersistentClassInstance(job.nonHistoricalIssue, "Issue")).addAndCheckIfNotified(_this, job.nonHistoricalIssue);
            return text;
          }
          return null;
        }
      }, new _FunctionTypes._return_P3_E0<String, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Reason rs) {
          return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(_this, OperationImpl.READ, comment) ? new NotificationTemplateCallHandler(new IssueCommentJabber_HtmlTemplateComponent(new HashMap()), new MapEntry("user", _this), new MapEntry("issue", r), new MapEntry("comment", comment), new MapEntry("reason", rs.getJabberReason())).render() : null;
        }
      }, CharismaNotificationHeader.COMMENTED_ISSUE, reason, _this);
    }
  }

  public void notifyImportStatus(final Throwable t, final String project, final String progress, final Entity _this) {
    // Remembers whether a transient session was already active; only when this call opened the
    // session does it abort on failure and commit in the finally block.
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("notifyImportStatus_0");
    try {
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).instantUnconditionalNotify("i", new _FunctionTypes._return_P3_E0<String, Entity, Entity, CharismaNotificationHeader>() {
        public String invoke(Entity p, Entity u, CharismaNotificationHeader h) {
          return "Import status";
        }
      }, _this, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Entity u, Reason reason) {
          return new NotificationTemplateCallHandler(new ImportStatus_HtmlTemplateComponent(new HashMap()), new MapEntry("t", t), new MapEntry("p", project), new MapEntry("progess", progress)).render();
        }
      }, null, CharismaNotificationHeader.IMPORT_STATUS, null, _this);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      // Runtime exceptions propagate unchanged; checked ones are wrapped so the method needs no
      // throws clause.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  public void notifyBackupStatus(final Throwable t, final Entity _this) {
    final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("notifyBackupStatus_0");
    try {
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).instantUnconditionalNotify("b", new _FunctionTypes._return_P3_E0<String, Entity, Entity, CharismaNotificationHeader>() {
        public String invoke(Entity p, Entity u, CharismaNotificationHeader h) {
          return "Database backup status";
        }
      }, _this, new _FunctionTypes._return_P4_E0<String, Entity, Entity, Entity, Reason>() {
        public String invoke(Entity p, Entity r, Entity u, Reason reason) {
          return new NotificationTemplateCallHandler(new BackupStatus_HtmlTemplateComponent(new HashMap()), new MapEntry("t", t)).render();
        }
      }, null, CharismaNotificationHeader.BACKUP_STATUS, null, _this);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private boolean shouldNotify(final Entity to, final Entity changeAuthor, final Entity _this) {
    // Only a recipient who is also the change author can be filtered out, via the profile's
    // notifyMeOnMychanges flag; a null author never equals the recipient, so the result is true.
    return EntityOperations.equals(to, changeAuthor) ? ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(to, "profile"), "notifyMeOnMychanges", Boolean.class, null)).booleanValue() : true;
  }

  private void deferredNotify(
      final NotificationAnalyzerJob job,
      final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super CharismaNotificationHeader> subject,
      final Entity from,
      final _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body,
      final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody,
      final CharismaNotificationHeader header,
      final Reason reason,
      final Entity _this) {
    // Applies shouldNotify before queueing and passes the analyzer job to queueIn;
    // instantUnconditionalNotify instead passes a suffix string to queue and skips that check.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).shouldNotify(_this, from, _this)) {
      ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queueIn(
          new SendNotificationJob(job, _this, from, subject, body, jabberBody, header, reason));
    }
  }

  public void instantUnconditionalNotify(
      final String suffix,
      final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super CharismaNotificationHeader> subject,
      final Entity from,
      final _FunctionTypes._return_P4_E0<? extends String, ? super Entity, ? super Entity, ? super Entity, ? super Reason> body,
      final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Reason> jabberBody,
      final CharismaNotificationHeader header,
      final Reason reason,
      final Entity _this) {
    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(
        new SendNotificationJob(suffix, _this, from, subject, body, jabberBody, header, reason));
  }

  public String getAvatarUrl(final Entity _this) {
    String avatarUrl;
    // Uses the linked avatar's URL when an avatar exists, otherwise the bundled default image from
    // the classpath.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "avatar"), null)) {
      avatarUrl = ((AvatarImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "avatar"), "Avatar")).getAvatarUrl(AssociationSemantics.getToOne(_this, "avatar"));
    } else {
      avatarUrl = UrlUtil.getClasspathResourceUri("smartui/img/youPicture.gif", true);
    }
    return avatarUrl;
  }

  public Iterable<Entity> getPossibleGroupsToAdd(final Entity _this) {
    // Subtracts only the direct "groups" links, so parent groups the user belongs to by
    // inheritance are still offered.
    return QueryOperations.exclude(UserGroupRootImpl.getAllGroups(), new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups")));
  }

  public boolean hasPermission(final Entity permission, final Entity _this) {
    // The session cache answers only whether the permission is held on some project, since it
    // checks the map key and ignores the project set.
    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.isInsideRequestProcessing()) { //check permission of current user from permission cache in session
      Map<Entity, Set<Entity>> permissionsMap = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionsMap(_this);
      // The map is null when loadPermissions returned early for a banned user, so a banned
      // resident holds no permission here.
      return (permissionsMap == null ? false : permissionsMap.containsKey(permission));
    } else {  // check permission of any other user from database
      // Every other user, or the resident outside a request, is checked by scanning roles in the
      // store through userHasPermission.
      return userHasPermission(_this, permission);
    }
  }

  public boolean hasPermission(final String persistentClass, final Entity operation, final Entity _this) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.findPermission(persistentClass, operation), _this);
  }

  public boolean hasPermission(final Entity permission, final Entity project, final Entity _this) {
    // Goes through getProjects, so a globally held permission covers all projects by name, while
    // projects still being imported never count.
    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjects(permission, _this), project);
  }

  public boolean hasPermission(final String persistentClass, final Entity operation, final Entity project, final Entity _this) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.findPermission(persistentClass, operation), project, _this);
  }

  public boolean hasPermission(final String persistentClass, final Entity operation, final Iterable<Entity> projects, final Entity _this) {
    // True when the permitted projects and the given projects overlap in at least one element.
    return !QueryOperations.isEmpty(QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjects(PermissionImpl.findPermission(persistentClass, operation), _this), projects));
  }

  public boolean hasPermission(final Entity permission, final Iterable<Entity> projects, final Entity _this) {
    return !QueryOperations.isEmpty(QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjects(permission, _this), projects));
  }

  public Iterable<Entity> filterPermissions(final Iterable<Entity> permissions, final Entity _this) {
    // Keeps the input order and applies the single-argument hasPermission to each entry, so the
    // resident's session cache is used where it applies.
    final List<Entity> res = ListSequence.fromList(new ArrayList<Entity>());
    Sequence.fromIterable(permissions).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(it, _this)) {
          ListSequence.fromList(res).addElement(it);
        }
      }
    });
    return res;
  }

  public boolean hasAtLeastOnePermission(final Iterable<Entity> permissions, final Entity _this) {
    return !QueryOperations.isEmpty(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).filterPermissions(permissions, _this));
  }

  public boolean hasRole(final Entity role, final Entity _this) {
    // getRoles returns distinct roles gathered from direct, group and All Users assignments.
    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getRoles(_this), role);
  }

  public boolean hasRole(final Iterable<Entity> roles, final Entity _this) {
    return !QueryOperations.isEmpty(QueryOperations.intersect(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getRoles(_this), roles));
  }

  /**
   * Inside a request the roles are cached per session; outside a request they are recomputed from
   * the store on every call.
   */
  private Iterable<Entity> getRoles(final Entity _this) {
    if (BaseApplication.isInsideRequestProcessing()) {
      if (BaseApplication.getSessionField("currentUserRoles", true) == null) {
        // Double-checked lazy load: the interned login string serves as a shared monitor for every
        // session of the same login, and the second null test avoids loading twice when two
        // requests race.
        synchronized (((String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")).intern()) {
          if (BaseApplication.getSessionField("currentUserRoles", true) == null) {
            ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).loadRoles(_this);
          }
        }
      }
      return (Iterable<Entity>) BaseApplication.getSessionField("currentUserRoles", true);

    } else {

      return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getRolesInternal(_this);
    }
  }

  public void loadRoles(final Entity _this) {
    if (BaseApplication.isInsideRequestProcessing()) {
      synchronized (((String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")).intern()) {
        // Stores a separate ArrayList of the distinct roles; outside request processing this
        // method does nothing.
        BaseApplication.setSessionField("currentUserRoles", ListSequence.fromListWithValues(new ArrayList<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getRolesInternal(_this)), true);
      }
    }
  }

  public void loadUserGroups(final Entity _this) {
    if (BaseApplication.isInsideRequestProcessing()) {
      synchronized (((String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")).intern()) {
        // The cached groups are the direct groups plus their ancestors, without the All Users
        // group, which getUserGroups adds separately.
        BaseApplication.setSessionField("currentUserGroups", ListSequence.fromListWithValues(new ArrayList<Entity>(), Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroupsExcludingAllUsersGroup(_this)).toListSequence()), true);
      }
    }
  }

  public Iterable<Entity> getSessionUserGroups(final Entity _this) {
    // The session cache belongs to the resident user only, so any other user or a non-request
    // thread gets IllegalStateException.
    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.isInsideRequestProcessing()) {
      Iterable<Entity> groups = (Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true);
      if (groups == null) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).loadUserGroups(_this);
      }
      return (Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true);
    }
    throw new IllegalStateException("Can't access http session not in http thread.");
  }

  public Iterable<Entity> getProjects(final Entity permission, final Entity _this) {
    // Removes projects whose isImporting flag is TRUE from the projects where the permission
    // holds.
    return new TreeKeepingEntityIterable(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjectsWithBeingImported(permission, _this), "Project", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("isImporting", Boolean.TRUE)));

  }

  public Iterable<Entity> getProjectsWithBeingImported(final Entity permission, final Entity _this) {
    Iterable<Entity> res = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjectsInternal(permission, _this);
    // A null result means the permission is absent for this user, which yields an empty Project
    // sequence.
    if (res == null) {
      return new StaticTypedIterableDecorator("Project", EntityIterableBase.EMPTY);
    }

    // an empty project set means no project restriction - sort all projects
    if (QueryOperations.isEmpty(res)) {
      // Example: READ_ISSUE mapped to {} yields every project sorted by name; mapped to {A, B}
      // yields that set in ProjectComparator order; not mapped at all yields nothing.
      res = SortOperations.sort("Project", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
        }
      }), true);
    }

    return res;
  }

  public Iterable<Entity> getProjectsInternal(final Entity permission, final Entity _this) {
    Map<Entity, Set<Entity>> projects;
    // The session map is used only when it has already been loaded; otherwise the full map is
    // rebuilt from roles, which is costly for repeated calls.
    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.getSessionField("currentUserPermissionToProjects", true) != null) {

      projects = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionsMap(_this);

    } else {

      projects = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProject(_this);
    }

    // Returns null rather than an empty set when the permission is not in the map.
    return (Iterable<Entity>) MapSequence.fromMap(projects).get(permission);
  }

  public void loadPermissions(final Entity _this) {
    // Locks on the interned login like loadRoles and loadUserGroups, so loads for the same login
    // never overlap.
    synchronized (((String) PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")).intern()) {
      // Banned users get no cache entry, which leaves getPermissionsMap returning null and
      // hasPermission answering false.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isBanned(_this)) {
        return;
      }
      if (BaseApplication.isInsideRequestProcessing()) {
        Map<Entity, Set<Entity>> result = null;
        if (((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isGuest(_this)) {
          // All guest sessions share one computed map, built on first use and stored into each
          // guest session.
          if (GUEST_PERMISSIONS == null) {
            synchronized (UserImpl.class) {
              GUEST_PERMISSIONS = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProject(_this);
            }
          }
          result = GUEST_PERMISSIONS;
        }
        if (result == null) {
          result = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProject(_this);
        }
        // Only request threads have a session, so outside request processing nothing is stored.
        BaseApplication.setSessionField("currentUserPermissionToProjects", result, true);
      }
    }
  }

  private Map<Entity, Set<Entity>> getPermissionToProject(final Entity _this) {
    final Map<Entity, Set<Entity>> permissionToProjects = new HashMap<Entity, Set<Entity>>();
    // Builds permission → projects from every role assignment, where an empty set means all
    // projects. Example: one role grants READ on {A} and another grants READ with no projects; in
    // either order the result is READ → {}.
    Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserRoles(_this)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ur) {
        for (Entity perm : new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"))) {
          Set<Entity> projects = (Set<Entity>) permissionToProjects.get(perm);
          // an empty set already grants the permission on all projects
          if (projects != null && projects.isEmpty()) {
            continue;
          }
          if (projects == null) {
            Comparator projectComparator = new ProjectComparator();
            // The TreeSet orders projects with ProjectComparator, and projects the comparator
            // ranks as equal appear only once.
            projects = new TreeSet<Entity>(projectComparator);
            permissionToProjects.put(perm, projects);
          }
          Iterable<Entity> projectsList = new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects"));
          // A role assignment with no projects grants the permission everywhere, so any projects
          // collected so far are cleared.
          if (QueryOperations.isEmpty(projectsList)) {
            projects.clear();
          } else {
            for (Entity p : Sequence.fromIterable(projectsList)) {
              projects.add(p);
            }
          }
        }
      }
    });
    return permissionToProjects;
  }

  public Iterable<Entity> getUserRoles(final Entity _this) {
    // Combines the user's own role assignments, those of each direct group and those of the All
    // Users group, so every user inherits the latter's roles.
    final Wrappers._T<Iterable<Entity>> res = new Wrappers._T<Iterable<Entity>>(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(_this, "userRoles")));
    Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity g) {
        res.value = QueryOperations.union(res.value, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(g, "UserGroup")).getUserRoles(g));
      }
    });
    res.value = QueryOperations.union(res.value, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(UserGroupRootImpl.getAllUsersGroup(), "UserGroup")).getUserRoles(UserGroupRootImpl.getAllUsersGroup()));
    return res.value;
  }

  public Iterable<Entity> getUserGroups(final Entity _this) {
    Iterable<Entity> res;
    if (EntityOperations.equals(CurrentUserResidence.getResident(), _this) && BaseApplication.isInsideRequestProcessing()) {
      res = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getSessionUserGroups(_this);
    } else {

      res = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroupsExcludingAllUsersGroup(_this);
    }

    // The All Users group is added on top of either source, since neither the session cache nor
    // getUserGroupsExcludingAllUsersGroup includes it.
    return QueryOperations.union(res, UserGroupRootImpl.getAllUsersGroupSequence());
  }

  public boolean isInGroup(final String name, final Entity _this) {
    // Matches by the group's name property against the session's cached groups, which include
    // ancestors of the direct groups.
    Iterable<Entity> groups = (Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true);
    if (groups == null) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).loadUserGroups(_this);
      groups = (Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true);
    }
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(groups, "UserGroup", new QueryTree.PropertyEqual("name", name)));
  }

  public boolean isInGroup(final Entity group, final Entity _this) {
    // A null group counts as membership, so callers can pass an optional group without a separate
    // check.
    if (EntityOperations.equals(group, null)) {
      return true;
    }

    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.isInsideRequestProcessing()) {

      Iterable<Entity> groups = (Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true);
      if (groups == null) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).loadUserGroups(_this);
      }

    } else {

      // Outside the session path a user belongs to a group directly or through any direct group
      // that is among the group's descendants. Example: a user in "QA" under "Engineering" is in
      // "Engineering".
      return (QueryOperations.contains(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups")), group) || !QueryOperations.isEmpty(QueryOperations.intersect(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups")), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getDescendants(group))));
    }

    return QueryOperations.contains((Iterable<Entity>) BaseApplication.getSessionField("currentUserGroups", true), group);

  }

  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(final Entity _this) {
    // Direct groups plus every ancestor of each, so membership of a subgroup implies membership of
    // its parents.
    final Wrappers._T<Iterable<Entity>> res = new Wrappers._T<Iterable<Entity>>(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups")));
    Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(_this, "groups"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        res.value = QueryOperations.union(res.value, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getAncestors(it));
      }
    });
    return res.value;
  }

  public Iterable<Entity> getVisibleUserGroupsSorted(final Entity _this) {
    // The READ_USERGROUP check applies to the resident user, not _this: holders see every group,
    // others see only _this's groups and their ancestors.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP, CurrentUserResidence.getResident())) {
      // The All Users group is concatenated in front of the name-sorted list, so it comes first
      // regardless of its name.
      return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), SortOperations.sort("UserGroup", "name", UserGroupRootImpl.getAllGroups(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }), true));
    } else {
      return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), SortOperations.sort("UserGroup", "name", ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroupsExcludingAllUsersGroup(_this), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }), true));
    }
  }

  public Iterable<Entity> applyPermissions(final Iterable<Entity> issues, final Entity _this) {
    // Uses the projects where READ_ISSUE holds, which may be null (no access) or empty (all
    // projects).
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).applyPermissions(issues, ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjectsInternal(PermissionImpl.READ_ISSUE, _this), _this);
  }

  public Iterable<Entity> applyPermissions(final Iterable<Entity> issues, final Iterable<Entity> permittedProjects, final Entity _this) {
    // Project restrictions are applied first, then group restrictions on what remains.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).applyGroupPermissions(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).applyBasePermissions(issues, permittedProjects, _this), _this);
  }

  public Iterable<Entity> applyBasePermissions(final Iterable<Entity> issues, final Entity _this) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).applyBasePermissions(issues, ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getProjectsInternal(PermissionImpl.READ_ISSUE, _this), _this);
  }

  public Iterable<Entity> applyBasePermissions(Iterable<Entity> issues, final Iterable<Entity> permittedProjects, final Entity _this) {
    // A null issue sequence passes through as null, while a null project set (no READ_ISSUE at
    // all) yields an empty sequence.
    if (issues == null) {
      return null;
    }
    if (permittedProjects == null) {
      return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }

    // The strategy depends on how many projects are permitted, so that the fewer per-project issue
    // queries are built.
    int totalProjectsCount = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()));
    int permittedProjectsCount = QueryOperations.getSize(permittedProjects);
    if (permittedProjectsCount == 0 || totalProjectsCount == permittedProjectsCount) {
      // no project restriction: an empty set or all projects are permitted
    } else if (permittedProjectsCount <= totalProjectsCount / 2) {
      // at most half of the projects are permitted - union their issues
      Iterable<Entity> accessibleIssues = null;
      for (Entity p : Sequence.fromIterable(permittedProjects)) {
        accessibleIssues = (accessibleIssues == null ? new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")) : QueryOperations.union(accessibleIssues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues"))));
      }
      issues = QueryOperations.intersect(issues, accessibleIssues);
    } else {
      // exclude the issues of each hidden project
      Iterable<Entity> invisibleProjects = QueryOperations.exclude(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()), permittedProjects);
      for (Entity p : Sequence.fromIterable(invisibleProjects)) {
        issues = QueryOperations.exclude(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues")));
      }
    }

    // Drafts are removed on every path, including the unrestricted one.
    Iterable<Entity> result = IssueImpl.removeDrafts(issues);

    return result;
  }

  public Iterable<Entity> applyGroupPermissions(final Iterable<Entity> issues, final Entity _this) {
    // An issue is visible when this user reported it, its permittedGroup is one of the user's
    // groups (All Users included), or it has no permittedGroup.
    Iterable<Entity> result = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual("reporter", _this));
    for (Entity group : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroups(_this))) {
      result = QueryOperations.union(result, new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual("permittedGroup", group)));
    }
    result = QueryOperations.union(result, new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.LinkEqual("permittedGroup", null)));
    return result;
  }


  public Iterable<Entity> applyGroupPermissionsInMemory(Iterable<Entity> issues, final Entity _this) {

    // Applies the same three-way rule as applyGroupPermissions issue by issue, lazily during
    // iteration, and calls getUserGroups again for each issue checked.
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (EntityOperations.equals(AssociationSemantics.getToOne(it, "reporter"), _this) || EntityOperations.equals(AssociationSemantics.getToOne(it, "permittedGroup"), null) || QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroups(_this), AssociationSemantics.getToOne(it, "permittedGroup")));
      }
    });

  }

  public Entity getWatchedIssuesFolder(final Entity _this) {
    // Looks for an issue view with tags owned by this user and named "Watched Issues", the same
    // name autoWatchIssue passes when fetching the tag.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueViewWithTags", new QueryTree.And(new QueryTree.LinkEqual("owner", _this), new QueryTree.PropertyEqual("name", "Watched Issues"))));
  }

  public Set<Entity> getPermissions(final Entity _this) {
    // The keys are every permission held on at least one project, taken from the cached map for
    // the resident in a request.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProjectCached(_this).keySet();
  }

  public Map<Entity, Set<Entity>> getPermissionToProjectCached(final Entity _this) {
    // The session map is used only for the resident within a request; otherwise the map is
    // recomputed from roles.
    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.isInsideRequestProcessing()) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionsMap(_this);
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProject(_this);
  }

  private Map<Entity, Set<Entity>> getPermissionsMap(final Entity _this) {
    // Loads lazily on first access; the field can still be null afterwards when loadPermissions
    // skipped a banned user or ran outside a request.
    if (BaseApplication.getSessionField("currentUserPermissionToProjects", true) == null) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).loadPermissions(_this);
    }
    return (Map<Entity, Set<Entity>>) BaseApplication.getSessionField("currentUserPermissionToProjects", true);
  }

  public boolean hasVote(final Entity issue, final Entity _this) {
    // True when the issue is among the user's voted issues.
    return QueryOperations.contains(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(_this, "votedIssues")), issue);
  }

  public boolean isGuest(final Entity _this) {
    // Identity is decided by comparing with the guest entity from UserService, not by login.
    return EntityOperations.equals(_this, UserService.getGuest());
  }

  public boolean hasAccessAdminUI(final Entity _this) {
    // Ignores _this and checks the resident user for any of the five permissions that
    // getAdminUIUri can route to.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident());

  }

  public String getAdminUIUri(final Entity _this) {
    // Checks in fixed priority: Projects, Users, Groups, Roles, Settings; null only when none
    // match, the same case in which hasAccessAdminUI is false.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Projects", "");
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Users", "groupName");
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Groups", "");
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Roles", "");
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Settings", "");
    }
    return null;
  }

  public boolean isAccessible(final Entity operation, final Entity _this) {
    // Allowed when the resident is this user or holds the operation on "User", but deleting the
    // root user is refused for everyone, including root itself.
    return (EntityOperations.equals(CurrentUserResidence.getResident(), _this) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("User", operation, CurrentUserResidence.getResident())) && !(EntityOperations.equals(operation, OperationImpl.DELETE) && EntityOperations.equals(_this, UserService.getRoot()));
  }

  public Entity getDraft(final Entity _this) {
    Entity result;
    if (EntityOperations.equals(AssociationSemantics.getToOne(_this, "draft"), null)) {
      // The current session is suspended so the draft issue is created and committed in its own
      // session, then the caller's session is resumed.
      final TransientStoreSession previousSession = DnqUtils.getCurrentTransientSession();
      if (previousSession != null) {
        TransientStoreUtil.suspend(previousSession);
      }
      try {
        final TransientStoreSession session = DnqUtils.beginTransientSession("getDraft_0", false);
        try {
          result = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).fillDraft(IssueImpl.constructor(_this, null, null), _this);
          // The draft link is set inside the new session and set again afterwards in the caller's
          // session, so both sessions see the same link.
          UndirectedAssociationSemantics.setOneToOne(result, "draftOwner", "draft", _this);
        } catch (Throwable ex) {
          TransientStoreUtil.abort(ex, session);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(session);
        }
      } finally {
        if (previousSession != null) {
          DnqUtils.resumeTransientSession(previousSession);
        }
      }
      UndirectedAssociationSemantics.setOneToOne(_this, "draft", "draftOwner", result);
    } else {
      // An existing draft is re-run through fillDraft so its project reflects the current profile
      // filter and permissions.
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).fillDraft(AssociationSemantics.getToOne(_this, "draft"), _this);
    }
    return result;
  }

  public Entity getCommentDraft(final Entity issue, final Entity _this) {
    // Each user has at most the first matching draft comment per issue; a missing one is created
    // in a separate session using the same suspend-commit-resume pattern as getDraft.
    Entity c = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("DraftComment", AssociationSemantics.getToMany(_this, "draftComments")), "DraftComment", new QueryTree.LinkEqual("issue", issue)));
    if (EntityOperations.equals(c, null)) {
      final TransientStoreSession previousSession = DnqUtils.getCurrentTransientSession();
      if (previousSession != null) {
        TransientStoreUtil.suspend(previousSession);
      }
      try {
        final TransientStoreSession commentDraftSession = DnqUtils.beginTransientSession("getCommentDraft_0", false);
        try {
          c = DraftCommentImpl.constructor(_this, issue, null);
        } catch (Throwable ex) {
          TransientStoreUtil.abort(ex, commentDraftSession);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(commentDraftSession);
        }
      } finally {
        if (previousSession != null) {
          DnqUtils.resumeTransientSession(previousSession);
        }
      }
      // The owner link is added in the caller's session after the inner session has committed.
      UndirectedAssociationSemantics.createOneToMany(_this, "draftComments", "owner", c);
    }
    return c;
  }

  public boolean hasCommentDraft(final Entity issue, final Entity _this) {
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("DraftComment", AssociationSemantics.getToMany(_this, "draftComments")), "DraftComment", new QueryTree.LinkEqual("issue", issue)));
  }

  private Entity fillDraft(final Entity draft, final Entity _this) {
    // Only a blank draft (no summary and no description) is moved to the profile's filter project,
    // and then its created and updated times are reset to now.
    if (StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(draft, "summary", String.class, null)) && StringUtils.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(draft, "description")) && !EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "profile"), "filterProject"), null)) {
      AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "profile"), "filterProject"), "issues", "project", draft);
      PrimitiveAssociationSemantics.set(draft, "created", Long.valueOf(System.currentTimeMillis()));
      PrimitiveAssociationSemantics.set(draft, "updated", Long.valueOf(System.currentTimeMillis()));
    }
    // A draft left in a project where the user may not CREATE_ISSUE is moved to the issue's
    // initial project.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(draft, "project"), null) && !((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.CREATE_ISSUE, AssociationSemantics.getToOne(draft, "project"), _this)) {
      AggregationAssociationSemantics.setManyToOne(((IssueImpl) DnqUtils.getPersistentClassInstance(draft, "Issue")).getInitialProject(draft), "issues", "project", draft);
    }
    return draft;
  }

  public void clearDraft(final Entity _this) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(_this, "draft"), null)) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "draft"), "Issue")).clear(AssociationSemantics.getToOne(_this, "draft"));
    }
  }

  public void reportDraft(final Entity _this) {
    // The new issue is constructed from the draft before the draft is cleared, then stored as the
    // profile's lastCreated; getUserProfile is used, so guests record it in their session profile.
    Entity copy = IssueImpl.constructor(AssociationSemantics.getToOne(_this, "draft"), null);
    DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserProfile(_this), "lastCreated", copy);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "draft"), "Issue")).clear(AssociationSemantics.getToOne(_this, "draft"));
  }

  public boolean hasAccessToCommands(final Entity _this) {
    // True when the user holds UPDATE_ISSUE, PRIVATE_UPDATE_ISSUE or CREATE_COMMENT on at least
    // one project.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.UPDATE_ISSUE, _this) || ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE, _this) || ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).hasPermission(PermissionImpl.CREATE_COMMENT, _this);
  }

  public void addGroup(final Entity group, final Entity _this) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
    UndirectedAssociationSemantics.createManyToMany(_this, "groups", "users", group);
  }

  public void removeGroup(final Entity group, final Entity _this) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
    UndirectedAssociationSemantics.removeManyToMany(_this, "groups", "users", group);
  }

  private void tryChangeGroup(final Entity group, final Entity _this) {
    Map<Entity, Set<Entity>> permissionsMap;
    // Uses the cached map for the resident in a request and a freshly built map otherwise.
    if (EntityOperations.equals(_this, CurrentUserResidence.getResident()) && BaseApplication.isInsideRequestProcessing()) {
      permissionsMap = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionsMap(_this);
    } else {
      permissionsMap = ((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getPermissionToProject(_this);
    }
    // Every permission of every role assignment of the group is checked against that assignment's
    // projects; the first one that cannot be delegated throws.
    for (Entity userRole : ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)) {
      final Iterable<Entity> userRoleProjects = new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(userRole, "projects"));
      for (Entity permission : new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(userRole, "role"), "permissions"))) {
        tryDelegatePermissions(permissionsMap, permission, group, userRoleProjects);
      }
    }
  }

  public void merge(final Entity u, final Entity _this) {
    // The logged-in user cannot be the source, since the source entity is removed at the end.
    if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
      throw EntityOperations.equals(u, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't merge into logged in user!")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't merge into logged in user!", (TransientEntity) u));
    }
    Sequence.fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(u, "userRoles"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.setManyToOne(_this, "userRoles", "user", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(u, "userRoles"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.createOneToMany(_this, "userRoles", "user", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(u, "groups"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(_this, "groups", "users", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(u, "votedIssues"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.createManyToMany(_this, "votedIssues", "voters", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueAttachment", AssociationSemantics.getToMany(u, "uploadedFiles"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.createToMany(_this, "uploadedFiles", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("Activity", AssociationSemantics.getToMany(u, "activities"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(_this, "activities", "responsible", it);
      }
    });

    // Saved queries move from the source user's search request into this user's search request.
    final Entity thisSearchRequest = SearchRequestImpl.getSearchRequest(_this);
    Sequence.fromIterable(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(u), "savedQueries"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        AggregationAssociationSemantics.setManyToOne(thisSearchRequest, "savedQueries", "searchRequest", it);
      }
    });

    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(u, "tags"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(_this, "tags", "owner", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.getToMany(u, "reports"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(_this, "reports", "owner", it);
      }
    });
    // When this user already has a watch rule for the same folder the two are merged; otherwise
    // the source's rule is reassigned to this user.
    for (Entity wr : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(u, "watchRules"))) {
      Entity myWr = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(_this, "watchRules")), "WatchRule", new QueryTree.LinkEqual("watchFolder", AssociationSemantics.getToOne(wr, "watchFolder"))));
      if (!EntityOperations.equals(myWr, null)) {
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(myWr, "WatchRule")).merge(wr, myWr);
      } else {
        UndirectedAssociationSemantics.setManyToOne(_this, "watchRules", "owner", wr);
      }
    }

    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueView", AssociationSemantics.getToMany(u, "ownIssueViews"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(_this, "ownIssueViews", "owner", it);
      }
    });
    Sequence.fromIterable(new StaticTypedIterableDecorator("IssueViewRules", AssociationSemantics.getToMany(u, "issueViewRules"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        UndirectedAssociationSemantics.setManyToOne(_this, "issueViewRules", "owner", it);
      }
    });
    // clear old relations
    AggregationAssociationSemantics.clearOneToMany(u, "userRoles");
    UndirectedAssociationSemantics.clearManyToMany(u, "groups", "users");
    UndirectedAssociationSemantics.clearManyToMany(u, "votedIssues", "voters");
    DirectedAssociationSemantics.clearToMany(u, "uploadedFiles");
    // Every BaseUserData record pointing at the source user is reassigned to this user before the
    // source is removed.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "BaseUserData", new QueryTree.LinkEqual("user", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((BaseUserDataImpl) DnqUtils.getPersistentClassInstance(it, "BaseUserData")).reassign(_this, it);
      }
    });

    // Project and issue references to the source user are redirected first, so removing it leaves
    // no reference to the deleted entity.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("leader", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "leader", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("createdBy", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "createdBy", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("manualAssignees", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.createToMany(it, "manualAssignees", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("assignee", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "assignee", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("reporter", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "reporter", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("updatedBy", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("historyUpdatedBy", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "historyUpdatedBy", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueComment", new QueryTree.LinkEqual("author", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "author", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueAttachment", new QueryTree.LinkEqual("author", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "author", _this);
      }
    });
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "ProjectSubsystem", new QueryTree.LinkEqual("defaultAssignee", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "defaultAssignee", _this);
      }
    });

    // The source user is taken out of each backup config's notified list and this user is added in
    // its place.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "DatabaseBackupConfig", new QueryTree.LinkEqual("notifiedUsers", u))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "notifiedUsers", u);
        DirectedAssociationSemantics.createToMany(it, "notifiedUsers", _this);
      }
    });

    // Removal comes last, after every reference has been moved or cleared.
    EntityOperations.remove(u);
  }

  private List<Entity> getRolesInternal(final Entity _this) {
    // Collapses role assignments to distinct roles, since the same role can arrive through the
    // user, several groups and the All Users group.
    return Sequence.fromIterable(QueryOperations.selectDistinct(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserRoles(_this), "role")).toListSequence();
  }

  // constructor
  public static Entity constructor(Entity _entity) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(null, "User")).checkLisenceOnCreation(null);
    Entity _this;
    if (EntityOperations.equals(_entity, null)) {
      // A null _entity means a fresh User entity in the current transient session, which must
      // exist.
      _this = DnqUtils.getCurrentTransientSession().newEntity("User");
    } else {
      _this = _entity;
    }

    // Each new user gets its own profile and search request and joins every group flagged
    // addNewUser; the login is left to the caller.
    AggregationAssociationSemantics.setOneToOne(_this, "profile", "user", UserProfileImpl.constructor(null));
    SearchRequestImpl.getSearchRequest(_this);

    for (Entity group : new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("addNewUser", Boolean.TRUE))) {
      UndirectedAssociationSemantics.createManyToMany(_this, "groups", "users", group);
    }
    return _this;
  }

  // constructor
  public static Entity constructor(final String login, Entity _entity) {
    // Sets the login after the base constructor has passed the license check and linked the
    // profile and groups.
    Entity _this = constructor(_entity);
    PrimitiveAssociationSemantics.set(_this, "login", login, String.class);
    SecurityLog.info("user " + login + " created");
    return _this;
  }

  // constructor without the license check
  private static Entity constructor(final String login, final boolean fake, Entity _entity) {
    // Same setup as the public constructors without the license check, used by createRoot so the
    // root account can always be created.
    Entity _this;
    if (EntityOperations.equals(_entity, null)) {
      _this = DnqUtils.getCurrentTransientSession().newEntity("User");
    } else {
      _this = _entity;
    }

    AggregationAssociationSemantics.setOneToOne(_this, "profile", "user", UserProfileImpl.constructor(null));
    SearchRequestImpl.getSearchRequest(_this);
    PrimitiveAssociationSemantics.set(_this, "login", login, String.class);

    for (Entity group : new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("addNewUser", Boolean.TRUE))) {
      UndirectedAssociationSemantics.createManyToMany(_this, "groups", "users", group);
    }
    SecurityLog.info("user " + login + " created");
    return _this;
  }

  // static entityMethod
  public static void tryDelegatePermissions(final Map<Entity, Set<Entity>> permissionsMap, final Entity permission, final Entity principal, final Iterable<Entity> forProjects) {
    // is it allowed for principal to grant permission
    Set<Entity> userProjects = permissionsMap.get(permission);
    if (userProjects == null) {
      throw EntityOperations.equals(principal, null) ? new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission))) : new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission), (TransientEntity) principal));
    }
    // is it allowed to grant permission on such set of projects
    int userProjectsSize = QueryOperations.getSize(userProjects);
    // An empty set means the permission is held on all projects, so no target set can exceed it
    // and nothing is checked.
    if (userProjectsSize > 0) { // principal has the permission only on some projects
      if (QueryOperations.isEmpty(forProjects)) {
        // granting on all projects: partial check by the number of projects
        if (userProjectsSize < QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()))) {
          throw EntityOperations.equals(principal, null) ? new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on all projects")) : new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on all projects", (TransientEntity) principal));
        }
      } else {
        // Every target project must be in the held set; the first one outside it is named.
        // Example: holding {A, B} and granting {B, C} fails with " on project C".
        Iterable<Entity> badProjects = QueryOperations.exclude(forProjects, userProjects);
        if (!QueryOperations.isEmpty(badProjects)) {
          throw EntityOperations.equals(principal, null) ? new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on project " + ((String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(badProjects), "name", String.class, "<undefined>")))) : new ConstraintsValidationException(new UserConstraintValidationException(PRINCIPAL_INVOLVE_MESSAGE + ((PermissionImpl) DnqUtils.getPersistentClassInstance(permission, "Permission")).getVisibleName(permission) + " on project " + ((String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(badProjects), "name", String.class, "<undefined>")), (TransientEntity) principal));
        }
      }
    }
  }

  // static entityMethod
  public static Entity findUser(final String login) {
    // A null login short-circuits to null instead of querying for a null property.
    if (login == null) {
      return null;
    }

    // Matches the login exactly and returns the first match.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", login)));
  }

  // static entityMethod
  public static Iterable<Entity> getUsersWithPermission(final Entity permission, final Entity project) {
    Iterable<Entity> result = new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    Iterable<Entity> roles;
    // A null permission selects every role, so the result is every user with any role assignment.
    if (!EntityOperations.equals(permission, null)) {
      roles = new TreeKeepingEntityIterable(null, "Role", new QueryTree.LinkEqual("permissions", permission));
    } else {
      roles = new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll());
    }
    for (Entity role : Sequence.fromIterable(roles)) {
      Iterable<Entity> userRoles = new TreeKeepingEntityIterable(null, "UserRole", new QueryTree.LinkEqual("role", role));
      if (!EntityOperations.equals(project, null)) {
        // With a project, only assignments covering that project or carrying no projects at all
        // (meaning every project) are kept.
        userRoles = QueryOperations.intersect(userRoles, new TreeKeepingEntityIterable(null, "UserRole", new QueryTree.Or(new QueryTree.LinkEqual("projects", project), new QueryTree.LinkEqual("projects", null))));
      }
      for (Entity userRole : Sequence.fromIterable(userRoles)) {
        Entity user = AssociationSemantics.getToOne(userRole, "user");
        if (!EntityOperations.equals(user, null)) {
          result = QueryOperations.union(result, QueryOperations.singleton(user));
        } else {
          // Group assignments expand to the group's users including those of its child groups.
          result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
        }
      }
    }
    return result;
  }

  // static entityMethod
  public static boolean userHasPermission(final Entity user, final Entity permission) {
    Iterable<Entity> result = new StaticTypedIterableDecorator("User", EntityIterableBase.EMPTY);
    for (Entity role : new TreeKeepingEntityIterable(null, "Role", new QueryTree.LinkEqual("permissions", permission))) {
      for (Entity userRole : new TreeKeepingEntityIterable(null, "UserRole", new QueryTree.LinkEqual("role", role))) {
        Entity u = AssociationSemantics.getToOne(userRole, "user");
        if (!EntityOperations.equals(u, null)) {
          if (EntityOperations.equals(u, user)) {
            return true;
          }
        } else {
          result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
        }
      }
    }
    return QueryOperations.contains(result, user);
  }

  // static entityMethod
  public static Entity createRoot() {
    // Creates the root account with the fixed root login through the constructor that skips the
    // license check.
    return constructor(UserService.ROOT_LOGIN, false, null);
  }

  private static String buildSubject(final Entity issue, final String type) {
    // Example: application "Tracker", type "Issue", id "ABC-12" and summary "Crash" give
    // "[Tracker] Issue ABC-12: Crash".
    return "[" + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + "] " + type + " " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ": " + (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }

  // static entityMethod
  public static void checkAccess(final _FunctionTypes._return_P0_E0<? extends Boolean> check, final String securityMsg) {
    // The check is evaluated once; on failure a SecurityException carries the given message.
    if (!check.invoke().booleanValue()) {
      String message = securityMsg;
      // Guests get an HTML hint with an escaped link to the login form appended to the message.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        // if guest - display richer error message
        message += ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Try to ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
            builderContext.append("\">log in</a>");
            builderContext.appendNewLine();
          }
        }, false);
      }
      throw new SecurityException(message);
    }
  }

  // static entityMethod
  public static boolean canBeCreated() {
    Entity amd = ApplicationMetaDataImpl.getInstance();
    // Self-registration needs setup to be complete, registration not to be disabled, and room
    // under the license limit.
    return (Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null) && canBeCreatedManually();
  }

  // static entityMethod
  public static boolean canBeCreatedManually() {
    synchronized (CharismaLicenseChecker.class) {
      // A limit of Integer.MAX_VALUE means no limit, and the user scan is then skipped.
      int userCount = CharismaLicenseChecker.getUserCount();
      // the license limit counts only users that are not banned
      return userCount == Integer.MAX_VALUE || QueryOperations.getSize(Sequence.fromIterable(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll())).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
        }
      })) < userCount;
    }
  }


  public static Iterable<Entity> getOnlineUsers() {
    Iterable<Entity> onlineUsers = SessionManager.getOnlineUsers();

    return onlineUsers;
  }

  public static void clearSessionPermission(Map<String, Serializable> sessionBean) {
    // Removes the three cached session entries under the session map's own monitor, so the next
    // access reloads them lazily; a null map is ignored.
    if (sessionBean != null) {
      synchronized (sessionBean) {
        sessionBean.remove("currentUserPermissionToProjects");
        sessionBean.remove("currentUserGroups");
        sessionBean.remove("currentUserRoles");
      }
    }
  }

  //Disable logins with spaces
  public static boolean isValidLogin(String name) {
    // Null and empty logins pass, leaving emptiness to other checks; only the space character is
    // rejected, so "a b" is invalid.
    return StringUtils.isEmpty(name) || name.indexOf(' ') < 0;
  }

  public static void invalidateGuestPermissions() {
    synchronized (UserImpl.class) {
      // Sessions already holding the old map keep it until their own cache is cleared; the next
      // guest load builds a new one.
      GUEST_PERMISSIONS = null;
    }

  }

}
