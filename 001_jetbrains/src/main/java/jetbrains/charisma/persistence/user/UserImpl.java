/*
 * Gives User entities their behaviour in the DNQ entity store: creation with a profile,
 * licence-limited seats and auto-joined groups, flush-time validation of logins and licence
 * counts, and per-user queries for permissions, projects, groups, drafts, notifications and issue
 * visibility. The static constructor methods fetch the instance registered by run through
 * DnqUtils.getPersistentClassInstance and call one of the _constructor overloads. Instance methods
 * take the target user as their last argument. Most permission and project lookups go to the
 * Security bean, seat limits come from CharismaLicenseChecker, and user-facing messages come from
 * the Localizer bean. userCanBeCreated and checkLicenseForNewUser lock the charismaLicenseChecker
 * bean while they count users.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.MultipleDraftsFeatureFlag;
import jetbrains.charisma.main.SessionManager;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.PermissionAux;
import jetbrains.charisma.persistence.security.PermittedGroupUtil;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistent.ActivityStateImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.plugins.UserMergeHandlers;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.core.crypto.MessageDigestUtil;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.userManagement.runtime.user.AvatarImpl;
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;
import jetbrains.youtrack.notifications.sending.PrerenderedSendNotificationJob;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * run registers this object for the User type, and callers fetch it back by type name, so the
 * methods keep no per-user state. Everything a method needs comes from the entity argument or from
 * shared beans.
 */
public class UserImpl extends BaseUserImpl {
  protected static Log log = LogFactory.getLog(UserImpl.class);
  /**
   * Key under which run registers this instance and under which every static constructor and
   * getPersistentClassInstance call looks it up; a different value would leave those lookups
   * pointing elsewhere.
   */
  private static String __ENTITY_TYPE__ = "User";
  public static final int WELCOME_TABS_TOTAL = 2;
  public static final int MAX_FIELD_LENGTH = 50;
  public static final String VOTED_ISSUES_VIEW_NAME = "Voted Issues";
  /**
   * Media type passed to PrerenderedSendNotificationJob by notify and sendMail; sendJabber passes
   * USER_JABBER_PREFIX instead, so the notification processor can tell the two channels apart.
   */
  private static final String USER_EMAIL_PREFIX = "n";
  private static final String USER_JABBER_PREFIX = "j";
  /**
   * Orders project entities by name. When a rename is pending, it uses the stored name rather than
   * the new one, so the order stays stable inside the transaction that performs the rename.
   */
  public static final Comparator<Entity> PROJECT_COMPARATOR = new Comparator<Entity>() {
    public int compare(Entity first, Entity second) {
      // compare by the name before the pending change, if any
      String p1Name = (EntityOperations.hasChanges(((TransientEntity) first), "name") ? (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) first), "name", String.class, IssueFolderImpl.getNullName()) : (String) PrimitiveAssociationSemantics.get(first, "name", String.class, IssueFolderImpl.getNullName()));
      String p2Name = (EntityOperations.hasChanges(((TransientEntity) second), "name") ? (String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) second), "name", String.class, IssueFolderImpl.getNullName()) : (String) PrimitiveAssociationSemantics.get(second, "name", String.class, IssueFolderImpl.getNullName()));
      // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts before
      // "alpha" because uppercase letters have lower codes.
      if (p1Name != null && p2Name != null) {
        return p1Name.compareTo(p2Name);
      }
      // A null name sorts before any non-null name and two nulls compare equal; for example, null
      // against "Alpha" gives -1 and "Alpha" against null gives 1.
      if (p1Name == null) {
        if (p2Name == null) {
          return 0;
        }
        return -1;
      }
      return 1;
    }
  };

  /**
   * After this call, DnqUtils.getPersistentClassInstance(..., "User") returns this object, which
   * the static constructors and the many self-lookups in this class rely on.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates a user without a login. checkLisenceOnCreation is called with allowBanned false, so a
   * full licence throws here instead of producing a banned user. Unlike the login overloads, this
   * one writes no security log line.
   */
  protected Entity _constructor(String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    checkLisenceOnCreation(false, entity);
    register(entity);
    return entity;
  }

  /**
   * Passes allowBanned false, so with no free seat creation fails instead of yielding a banned
   * account.
   */
  protected Entity _constructor(String login, String _entityType_) {
    return this._constructor(login, false, _entityType_);
  }

  /**
   * The login is set before checkLisenceAndRegister runs, because that method reads it for the
   * security log line. With allowBanned true and no free seat, the user is still created but
   * marked banned.
   */
  protected Entity _constructor(String login, boolean allowBanned, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    checkLisenceAndRegister(allowBanned, entity);
    return entity;
  }

  /**
   * The boolean only selects this overload and is never read. This path stamps the registration
   * time and links a new profile in both directions, but skips the licence check, the search
   * request and the addNewUser groups.
   */
  protected Entity _constructor(boolean fake, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "registered", System.currentTimeMillis());
    Entity profile = UserProfileImpl.constructor();
    DirectedAssociationSemantics.setToOne(entity, "profile", profile);
    DirectedAssociationSemantics.setToOne(profile, "user", entity);
    return entity;
  }

  /**
   * Fills the fields directly, with no licence check and no register call. The password goes
   * through setHashed, and an empty name is stored as null so isEmptyFullName treats it as
   * missing.
   */
  protected Entity _constructor(String login, String email, String password, String name, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    PrimitiveAssociationSemantics.set(entity, "email", email, String.class);
    PrimitiveAssociationSemantics.setHashed(entity, "password", password);
    PrimitiveAssociationSemantics.set(entity, "fullName", (name == null || name.length() <= 0 ? null : name), String.class);
    return entity;
  }

  /**
   * Refuses to delete any built-in user listed in UserService.HOLLY_COWS before the superclass
   * removes the entity. The check reads the current login, while the message shows the login as it
   * was before pending changes.
   */
  public void destructor(final Entity entity) {
    checkOldLogin((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Removing_{user_name}_is_prohibited", ((Object) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) entity), "login", String.class, "<no user>"))), entity);
    // A user created and removed within the same transaction was never persisted, so no deletion
    // line goes to the security log.
    if (!(EntityOperations.isNew(entity))) {
      SecurityLog.info("user " + getVisibleNameWithLogin(entity) + " deleted");
    }
    super.destructor(entity);
  }

  /**
   * The label uses the login value from before any pending change, so during a rename the user is
   * still shown under the stored login.
   */
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.user_{user_name}", ((Object) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) entity), "login", String.class, "<no user>")));
  }

  /**
   * Calls checkLisenceOnCreation through the registered instance. When there is no free seat and
   * allowBanned is true, it returns false instead of throwing, and the user is marked banned
   * rather than rejected. Registration and the security log line happen in both cases.
   */
  private void checkLisenceAndRegister(boolean allowBanned, final Entity entity) {
    boolean canBeCreatedManually = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).checkLisenceOnCreation(allowBanned, entity);
    if (!(canBeCreatedManually)) {
      PrimitiveAssociationSemantics.set(entity, "banned", true, Boolean.class);
    }
    register(entity);
    String login = (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
    SecurityLog.info("user " + login + " created");
  }

  /**
   * Shared set-up for a newly created account: stamps the current time as "registered" and links a
   * new UserProfile in both directions.
   */
  private void register(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "registered", System.currentTimeMillis());
    Entity profile = UserProfileImpl.constructor();
    DirectedAssociationSemantics.setToOne(entity, "profile", profile);
    DirectedAssociationSemantics.setToOne(profile, "user", entity);
    // The returned search request is discarded; the call is made only for its effect on the new
    // user.
    SearchRequestImpl.getSearchRequest(entity);
    // Each UserGroup whose addNewUser flag is true receives the user through the
    // youtrackSecurityInternal bean; if no group has the flag, the user joins nothing here.
    for (Entity group : QueryOperations.query(null, "UserGroup", new PropertyEqual("addNewUser", true))) {
      ((YouTrackSecurityImpl) ServiceLocator.getBean("youtrackSecurityInternal")).addUserToUserGroup(entity, group);
    }
  }

  /**
   * Throws when the given login equals any entry of UserService.HOLLY_COWS. equalsNullSafe makes a
   * null login match only a null entry.
   */
  private void checkOldLogin(String login, String message, final Entity entity) {
    // built-in users may be neither renamed nor removed
    for (String hollyCow : UserService.HOLLY_COWS) {
      if (equalsNullSafe(login, hollyCow)) {
        // This pattern appears throughout the class: when the entity is already removed, the
        // exception is built without it; otherwise the entity is attached to the
        // UserConstraintValidationException.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(message)) : new ConstraintsValidationException(new UserConstraintValidationException(message, ((TransientEntity) entity))));
      }
    }
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (!(EntityOperations.isNew(entity))) {
      // Checks the acting user, not the flushed one. When the current resident's stored login is
      // "guest", any change to fullName, email, jabberAccountName or avatar on an existing user
      // fails the flush.
      boolean temp = equalsNullSafeCopy(PrimitiveAssociationSemantics.getOldValue(((TransientEntity) CurrentUserResidence.getResident()), "login", String.class, "<no user>"), "guest");
      if (temp) {
        if (EntityOperations.hasChanges(((TransientEntity) entity), "fullName") || EntityOperations.hasChanges(((TransientEntity) entity), "email") || EntityOperations.hasChanges(((TransientEntity) entity), "jabberAccountName") || EntityOperations.hasChanges(((TransientEntity) entity), "avatar")) {
          throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest"), ((TransientEntity) entity))));
        }
      }
    }
    // Role changes are checked against the licence for permitted groups first;
    // checkLicenseForUserRoles then checks reporter seats further down.
    boolean temp = EntityOperations.hasChanges(((TransientEntity) entity), "userRoles");
    if (temp) {
      PermittedGroupUtil.checkLicenseForPermissions(entity);
    }
    // Reads the old login so that renaming a built-in account away from its reserved name is
    // blocked; renaming another user to a reserved name is not caught here.
    if (EntityOperations.hasChanges(((TransientEntity) entity), "login")) {
      checkOldLogin((String) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) entity), "login", String.class, "<no user>"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Renaming_{user_name}_is_prohibited", ((Object) PrimitiveAssociationSemantics.getOldValue(((TransientEntity) entity), "login", String.class, "<no user>"))), entity);
    }
    String login = (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>");
    // isValidLogin rejects only logins that contain a space, so "j doe" fails while "j.doe"
    // passes; assertNoForbiddenPathChars then applies its own character rules.
    boolean loginValid = UserImpl.isValidLogin(login);
    if (!(loginValid)) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Restricted_character_in_the_name"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Restricted_character_in_the_name"), ((TransientEntity) entity))));
    }
    Constraints.assertNoForbiddenPathChars(entity, "login", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.login"));
    // fullName is copied from the login only when the login changed in this transaction and
    // fullName is empty. A new user "bot" without a name gets fullName "bot", but clearing
    // fullName later without touching the login leaves it empty.
    boolean temp0 = EntityOperations.hasChanges(((TransientEntity) entity), "login");
    boolean temp1 = UserImpl.isEmptyFullName((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null));
    if (temp0 && temp1) {
      PrimitiveAssociationSemantics.set(entity, "fullName", (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>"), String.class);
    }
    // Only new users get the reporter flag from calculateIsReporterInternal; existing users have
    // it updated through recountReporterProperty or the role and group checks below.
    if (EntityOperations.isNew(entity)) {
      PrimitiveAssociationSemantics.set(entity, "reporter", IsReporterUtil.calculateIsReporterInternal(entity), Boolean.class);
    }
    // Banned new users take no seat, so they skip checkLicenseForNewUser; existing users are never
    // checked here because isNew is false.
    temp0 = (Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null);
    if (!(temp0) && EntityOperations.isNew(entity)) {
      checkLicenseForNewUser(entity);
    }
    // Role and group changes can turn a reporter into a full user, so each is checked against the
    // remaining seats and may clear the reporter flag.
    temp0 = EntityOperations.hasChanges(((TransientEntity) entity), "userRoles");
    if (temp0) {
      checkLicenseForUserRoles(entity);
    }
    temp0 = EntityOperations.hasChanges(((TransientEntity) entity), "groups");
    if (temp0) {
      checkLicenseForUserGroups(entity);
    }
  }

  /**
   * userCanBeCreated(true) subtracts one for the user being created, since it is already counted
   * in the session. With a limit of 10 and 10 counted users, 9 < 10 allows it; with 11 counted, 10
   * < 10 fails. The verdict is returned so checkLisenceAndRegister can ban instead of throw.
   */
  private boolean checkLisenceOnCreation(boolean allowBanned, final Entity entity) {
    boolean canBeCreatedManually = UserImpl.userCanBeCreated(true);
    if (!(canBeCreatedManually)) {
      if (!(allowBanned)) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"), ((TransientEntity) entity))));
      }
    }
    return canBeCreatedManually;
  }

  /**
   * For a reporter, the roles added in this transaction decide whether it stays one. If any added
   * role is not a reporter role and the user is not banned, the user needs a seat: a limit of 5
   * with 6 counted users gives -1 and throws. The reporter flag is then cleared. Non-reporters
   * simply have the flag recomputed.
   */
  private void checkLicenseForUserRoles(final Entity entity) {
    boolean temp = (Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null);
    if (temp) {
      boolean reportersUserRoles = IsReporterUtil.isReportersUserRoles(AssociationSemantics.getAddedLinks(((TransientEntity) entity), "userRoles"));
      if (!(reportersUserRoles)) {
        boolean temp0 = (Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null);
        if (!(temp0)) {
          // Counting inside the current transaction sees the pending changes, so users added or
          // promoted in this same transaction are included.
          int count = UserImpl.getAvailableUsersCountForCurrentTransaction();
          if (count < 0) {
            throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_change_role_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_change_role_due_to_license_restrictions"), ((TransientEntity) entity))));
          }
        }
        PrimitiveAssociationSemantics.set(entity, "reporter", false, Boolean.class);
      }
    } else {
      recountReporterProperty(entity);
    }
  }

  /**
   * Same steps as checkLicenseForUserRoles, but driven by the groups added in this transaction and
   * reported with the group-specific message.
   */
  public void checkLicenseForUserGroups(final Entity entity) {
    boolean temp = (Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null);
    if (temp) {
      boolean reportersGroups = IsReporterUtil.isReportersGroups(AssociationSemantics.getAddedLinks(((TransientEntity) entity), "groups"));
      if (!(reportersGroups)) {
        boolean temp0 = (Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null);
        if (!(temp0)) {
          int count = UserImpl.getAvailableUsersCountForCurrentTransaction();
          if (count < 0) {
            throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_change_group_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_change_group_due_to_license_restrictions"), ((TransientEntity) entity))));
          }
        }
        PrimitiveAssociationSemantics.set(entity, "reporter", false, Boolean.class);
      }
    } else {
      recountReporterProperty(entity);
    }
  }

  /**
   * Runs under the same lock as userCanBeCreated, so counting and comparing cannot interleave with
   * another check that takes the lock.
   */
  public void checkLicenseForNewUser(final Entity entity) {
    synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
      // Reporters are limited by the total non-banned count: with a limit of 10, 11 counted users
      // including the new one throws, while 10 passes. The unlimited-users licence skips this
      // branch entirely.
      if ((Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null)) {
        boolean unlimitedUsers = CharismaLicenseChecker.isUnlimitedUsers();
        if (!(unlimitedUsers)) {
          int count = UserImpl.getAllUsersSizeForLicenseCheck();
          if (count > CharismaLicenseChecker.getUserCount()) {
            throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"), ((TransientEntity) entity))));
          }
        }
      } else {
        // Non-reporters need a free seat counted within the current transaction; a negative count
        // means the pending users already exceed the limit.
        int count = UserImpl.getAvailableUsersCountForCurrentTransaction();
        if (count < 0) {
          throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_create_user_due_to_license_restrictions"), ((TransientEntity) entity))));
        }
      }
    }
  }

  /**
   * Returns the local part of the entity id, which has no meaning outside this entity type.
   */
  public long getPersistentLocalId(final Entity entity) {
    return entity.getId().getLocalId();
  }

  /**
   * Recomputes the reporter flag from the current roles and groups through
   * IsReporterUtil.calculateIsReporter; the Cached variant below goes through
   * calculateIsReporterCached instead.
   */
  public void recountReporterProperty(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "reporter", IsReporterUtil.calculateIsReporter(entity), Boolean.class);
  }

  public void recountReporterPropertyCached(final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "reporter", IsReporterUtil.calculateIsReporterCached(entity), Boolean.class);
  }

  /**
   * Takes the first Project with this shortName. If none exists, an IllegalArgumentException with
   * a localized message is thrown; otherwise the issue is created with this user through
   * IssueImpl.createIssueWithNumberInProject.
   */
  public Entity createNewIssue(String shortName, final Entity entity) {
    Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
    if (EntityOperations.equals(project, null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Project_with_short_name_{0}_not_found", shortName));
    }
    return IssueImpl.createIssueWithNumberInProject(entity, project);
  }

  /**
   * A request-scoped holder takes priority. A null or empty timezoneId falls back to the
   * application default. The zone keeps its daylight-saving rules, so each instant gets its own
   * offset. An unknown id yields GMT through TimeZone.getTimeZone.
   */
  public DateTimeZone getTimeZone(final Entity entity) {
    // getDontCreate returns the request-scoped holder only if one exists, so calls outside a
    // request fall through to the transactional lookup below.
    IssueRequestDataHolder d = IssueRequestDataHolder.getDontCreate();
    // Profile and application settings are read inside _Txn.eval, so this method also works when
    // the caller has no open transaction.
    return (d != null ? d.getMyTimeZone() : _Txn.<DateTimeZone>eval((new _FunctionTypes._return_P0_E0<DateTimeZone>() {
      public DateTimeZone invoke() {
        String profileTimeZoneId = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "profile"), "timezoneId", String.class, null);
        String timeZoneId = (profileTimeZoneId != null && profileTimeZoneId.length() != 0 ? profileTimeZoneId : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData"))));
        return org.joda.time.DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZoneId));
      }
    })));
  }

  /**
   * Uses the same holder-first order as getTimeZone. Only a null profile format falls back to the
   * application default; an empty string is returned as it is.
   */
  public String getDateFieldFormat(final Entity entity) {
    IssueRequestDataHolder d = IssueRequestDataHolder.getDontCreate();
    return (d != null ? d.getDateFieldFormat() : _Txn.<String>eval((new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        String profileDateFieldFormat = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "profile"), "dateFieldFormatName", String.class, null);
        return (profileDateFieldFormat != null ? profileDateFieldFormat : (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "defaultDateFieldFormat", String.class, null));
      }
    })));
  }

  /**
   * Shows fullName when it is non-empty and the login otherwise; fullName null with login "bot"
   * gives "bot".
   */
  public String getVisibleName(final Entity entity) {
    return (UserImpl.isEmptyVisibleName((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null));
  }

  /**
   * With fullName "Build Bot" and login "bot" this gives "Build Bot (bot)"; with an empty fullName
   * it gives just "bot".
   */
  public String getVisibleNameWithLogin(final Entity entity) {
    return (UserImpl.isEmptyVisibleNameWithLogin((String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(entity, "fullName", String.class, null) + " (" + (String) PrimitiveAssociationSemantics.get(entity, "login", String.class, "<no user>") + ")");
  }

  /**
   * Appends a space and the email to getVisibleNameWithLogin only when the email is non-empty;
   * otherwise the result is unchanged.
   */
  public String getVisibleNameWithLoginAndEmail(final Entity entity) {
    String result = getVisibleNameWithLogin(entity);
    if (UserImpl.isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null))) {
      result = result + ' ' + (String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null);
    }
    return result;
  }

  /**
   * Guests do not use their own profile link; UserAux.getOrCreateGuestProfile supplies the profile
   * for them.
   */
  public Entity getUserProfile(final Entity entity) {
    if (!(isGuest(entity))) {
      return AssociationSemantics.getToOne(entity, "profile");
    }
    return ((UserAux) ServiceLocator.getBean("userAux")).getOrCreateGuestProfile(entity);
  }

  public boolean isBanned(final Entity entity) {
    return (Boolean) PrimitiveAssociationSemantics.get(entity, "banned", Boolean.class, null);
  }

  public boolean bannedHasChanges(final Entity entity) {
    return EntityOperations.hasChanges(((TransientEntity) entity), "banned");
  }

  /**
   * Banning is refused for the acting user themself, and for the guest when the licence flag
   * BAN_GUEST_FORBIDDEN is set. Unbanning a user who is already unbanned skips every licence check
   * and simply writes false again.
   */
  public void setBanned(boolean banned, final Entity entity) {
    if (banned) {
      boolean equals = EntityOperations.equals(CurrentUserResidence.getResident(), entity);
      if (equals) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.User_can_t_ban_himself"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.User_can_t_ban_himself"), ((TransientEntity) entity))));
      }
      if (isGuest(entity) && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Guest_can_t_be_banned_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Guest_can_t_be_banned_due_to_license_restrictions"), ((TransientEntity) entity))));
      }
      PrimitiveAssociationSemantics.set(entity, "banned", true, Boolean.class);
    } else {
      if (isBanned(entity)) {
        // userCanBeCreated(false) counts every non-banned user, reporters included; with a limit
        // of 10 and 10 counted, 10 < 10 fails and unbanning is refused.
        boolean canBeCreated = UserImpl.userCanBeCreated(false);
        if (!(canBeCreated)) {
          throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_unban_user_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_unban_user_due_to_license_restrictions"), ((TransientEntity) entity))));
        }
        // A non-reporter also needs a full-user seat. getAvailableUsersCount works in a new
        // transaction, so pending changes from the current one are not counted; a result of 0
        // already blocks the unban.
        boolean reporter = (Boolean) PrimitiveAssociationSemantics.get(entity, "reporter", Boolean.class, null);
        if (!(reporter)) {
          int availableUsersCount = UserImpl.getAvailableUsersCount();
          if (availableUsersCount <= 0) {
            throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_unban_user_due_to_license_restrictions"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_unban_user_due_to_license_restrictions"), ((TransientEntity) entity))));
          }
        }
      }
      PrimitiveAssociationSemantics.set(entity, "banned", false, Boolean.class);
    }
  }

  /**
   * Each '.' becomes " dot " and each '@' becomes " at ", so an address with two dots gains two "
   * dot " words and one " at ". A null email gives null.
   */
  public String getScrambledEmail(final Entity entity) {
    return (PrimitiveAssociationSemantics.get(entity, "email", String.class, null) != null ? ((String) PrimitiveAssociationSemantics.get(entity, "email", String.class, null)).replaceAll("\\.", " dot ").replaceAll("\\@", " at ") : null);
  }

  /**
   * Compares the SHA-256 hex digest of the new password with the stored value and calls setHashed
   * only when they differ, so setting the same password leaves the property untouched. This relies
   * on the stored value using the same digest form.
   */
  public void updatePassword(String password, final Entity entity) {
    String encrypted = MessageDigestUtil.sha256(password);
    if (UserImpl.notEqualsNullSafe(encrypted, (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null))) {
      PrimitiveAssociationSemantics.setHashed(entity, "password", password);
    }
  }

  /**
   * Looks only at the user's groups that have an icon, ordered by their user counts. With i null,
   * it returns the last group in that order. Otherwise the group with the highest getRelevance
   * wins, and ties go to the earlier group because the comparison is strict. When the best
   * relevance is 0 or less, it falls back to the last group.
   */
  public Entity getMostRelatedGroup(Entity i, final Entity entity) {
    // The one-element wrappers let the anonymous visitor update the running best score and group,
    // because Java lambdas and inner classes cannot assign to captured locals.
    final Wrappers._int r = new Wrappers._int(-1);
    final Wrappers._T<Entity> ug = new Wrappers._T<Entity>(null);
    Iterable<Entity> sortedGroups = QueryOperations.<Entity>query(QueryOperations.<Entity>query(getUserGroups(entity), "UserGroup", new UnaryNot(new LinkEqual("icon", null))), "UserGroup", new GenericSort(null, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsersCount(it);
      }
    }), true));
    if (EntityOperations.equals(i, null)) {
      return QueryOperations.getLast(sortedGroups);
    }
    Sequence.fromIterable(sortedGroups).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        int gr = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getRelevance(i, it);
        if (gr > r.value) {
          r.value = gr;
          ug.value = it;
        }
      }
    });
    // r starts at -1, so with at least one group ug is set. A best score of 0 still selects the
    // last group instead of the group that scored 0.
    return (r.value <= 0 ? QueryOperations.getLast(sortedGroups) : ug.value);
  }

  /**
   * Passes null as the issue argument and this argument as the user, so the answer is the last
   * iconed group in user-count order.
   */
  public Entity getMostRelatedGroup(Entity i) {
    return getMostRelatedGroup(null, i);
  }

  public boolean isOnline(final Entity entity) {
    // Online only when the session manager sees the user and the profile's
    // disableTrackingOnlineStatus is not set; the profile setting hides an active session.
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).isOnline(entity) && !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "profile"), "disableTrackingOnlineStatus", Boolean.class, null));
  }

  /**
   * True as soon as any linked activity is in the OVERDUE state.
   */
  public boolean hasOverdueActivities(final Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "activities"), "Activity", new LinkEqual("state", ActivityStateImpl.OVERDUE.get()))));
  }

  /**
   * Counts every linked activity that is not RESOLVED, overdue ones included; the long size is
   * narrowed to int.
   */
  public int getActivitiesCount(final Entity entity) {
    return (int) QueryOperations.getSize(QueryOperations.query(AssociationSemantics.getToMany(entity, "activities"), "Activity", new UnaryNot(new LinkEqual("state", ActivityStateImpl.RESOLVED.get()))));
  }

  /**
   * The four voting methods forward to the issue's IssueImpl, passing the user before the issue to
   * match that class's entity-last parameter order.
   */
  public void voteIssue(Entity issue, final Entity entity) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).vote(entity, issue);
  }

  public void unvoteIssue(Entity issue, final Entity entity) {
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).unvote(entity, issue);
  }

  public boolean canVoteIssue(Entity issue, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canVote(entity, issue);
  }

  public boolean canUnvoteIssue(Entity issue, final Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).canUnvote(entity, issue);
  }

  /**
   * Guests are ignored without error. For other users, the star tag is created on demand and the
   * issue is linked to it in both directions.
   */
  public void watchIssue(Entity issue, final Entity entity) {
    boolean guest = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).isGuest(entity);
    if (guest) {
      return;
    }
    Entity tag = IssueTagImpl.getTag(entity, IssueTagImpl.getStar(), true);
    UndirectedAssociationSemantics.createManyToMany(tag, "issues", "tags", issue);
  }

  /**
   * Passes create false, so a user without a star tag is left unchanged and no tag is created just
   * to be emptied.
   */
  public void unwatchIssue(Entity issue, final Entity entity) {
    Entity tag = IssueTagImpl.getTag(entity, IssueTagImpl.getStar(), false);
    if (!(EntityOperations.equals(tag, null))) {
      UndirectedAssociationSemantics.removeManyToMany(tag, "issues", "tags", issue);
    }
  }

  public Entity getTag(String name, boolean create, final Entity entity) {
    return IssueTagImpl.getTag(entity, name, create);
  }

  /**
   * Takes the first IssueTag with this name that the user does not own and that
   * WatchFolderImpl.whereSharedIsVisible lets them see; the user's own tags are excluded even when
   * one has the same name.
   */
  public Entity getSharedTag(String name, final Entity entity) {
    return DnqUtils.<Entity>cast(QueryOperations.getFirst(WatchFolderImpl.whereSharedIsVisible(entity, QueryOperations.<Entity>query(null, "IssueTag", new And(new UnaryNot(new LinkEqual("owner", entity)), new PropertyEqual("name", name))))), "IssueTag");
  }

  /**
   * Defaults to the conditional path, so the recipient's notifyMeOnMychanges setting and ban state
   * are honoured.
   */
  public void notify(String subject, String body, final Entity entity) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).notify(subject, body, false, entity);
  }

  /**
   * Queues the mail inside _Txn.run with no sender. The conditional path therefore treats the
   * message as not self-authored, and only a ban can stop it.
   */
  public void notify(final String subject, final String body, final boolean ignoreNotifyOnOwnChangesSetting, final Entity entity) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (ignoreNotifyOnOwnChangesSetting) {
          instantUnconditionalNotify(USER_EMAIL_PREFIX, null, CharismaNotificationHeader.SIMPLE, subject, body, null, entity);
        } else {
          instantConditionalNotify(USER_EMAIL_PREFIX, null, CharismaNotificationHeader.SIMPLE, subject, body, null, entity);
        }
      }
    });
  }

  /**
   * Sends only the jabber text through the conditional path; from is null, so only a ban on the
   * recipient stops the message.
   */
  public void sendJabber(final String jabber, final Entity entity) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).instantConditionalNotify(USER_JABBER_PREFIX, null, null, null, null, jabber, entity);
      }
    });
  }

  /**
   * Always queues, with no ban or self-change check.
   */
  public void sendMail(final String header, final String body, final Entity entity) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).instantUnconditionalNotify(USER_EMAIL_PREFIX, null, CharismaNotificationHeader.SIMPLE, header, body, null, entity);
      }
    });
  }

  /**
   * Banned recipients get nothing. When recipient and author are the same user, the profile flag
   * notifyMeOnMychanges decides. With a null or different author, the result is true.
   */
  private boolean shouldNotify(Entity to, Entity changeAuthor, final Entity entity) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).isBanned(to)) {
      return false;
    }
    if (EntityOperations.equals(to, changeAuthor)) {
      return ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(to, "profile"), "notifyMeOnMychanges", Boolean.class, null));
    }
    return true;
  }

  /**
   * Queues the job directly, with no ban or preference check; callers that need those checks use
   * instantConditionalNotify.
   */
  public void instantUnconditionalNotify(String mediaType, Entity from, NotificationHeader header, String title, String body, String jabber, final Entity entity) {
    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new PrerenderedSendNotificationJob(mediaType, entity, from, header, title, body, jabber));
  }

  /**
   * Same as the overload above, but with an explicit sender address, a personal name and extra
   * mail headers instead of a sender entity.
   */
  public void instantUnconditionalNotify(String mediaType, String fromEmail, String fromPersonal, NotificationHeader header, String title, String body, String jabber, Map<String, String> headers, final Entity entity) {
    ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new PrerenderedSendNotificationJob(mediaType, entity, fromEmail, fromPersonal, header, title, body, jabber, headers));
  }

  /**
   * Looks up the registered instance and asks shouldNotify whether this user should receive a
   * message authored by from, then queues the job only when the answer is true.
   */
  public void instantConditionalNotify(String mediaType, Entity from, NotificationHeader header, String title, String body, String jabber, final Entity entity) {
    boolean shouldNotify = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).shouldNotify(entity, from, entity);
    if (shouldNotify) {
      ((NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor")).queue(new PrerenderedSendNotificationJob(mediaType, entity, from, header, title, body, jabber));
    }
  }

  public String getAvatarUrl(final Entity entity) {
    // Uses 60 as the default avatar dimension.
    return getAvatarUrl(60, entity);
  }

  /**
   * A linked avatar whose URL is null or empty counts as missing, so the default URL is used in
   * that case as well.
   */
  public String getAvatarUrl(Integer dimensionSize, final Entity entity) {
    String avatarUrl = "";
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "avatar"), null))) {
      avatarUrl = ((AvatarImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "avatar"), "Avatar")).getAvatarUrl(dimensionSize, AssociationSemantics.getToOne(entity, "avatar"));
    }
    if (avatarUrl == null || avatarUrl.length() == 0) {
      avatarUrl = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getDefaultAvatarUrl(dimensionSize, entity);
    }
    return avatarUrl;
  }

  public String getDefaultAvatarUrl(Integer dimensionSize, final Entity entity) {
    String avatarUrl = "";
    // The Ring avatar is used only when integration is on and the hub is not embedded. Otherwise,
    // or when Ring has no data or an empty URL, the defaultAvatarUrl bean supplies the URL.
    if (RingSettingsImpl.isIntegrationEnabled() && !(RingSettingsImpl.isEmbeddedHub())) {
      Entity userData = RingUserDataImpl.get(entity);
      if (!(EntityOperations.equals(userData, null))) {
        avatarUrl = ((RingUserDataImpl) DnqUtils.getPersistentClassInstance(userData, "RingUserData")).getAvatarUrl(dimensionSize, userData);
      }
    }
    if (avatarUrl == null || avatarUrl.length() == 0) {
      avatarUrl = ((DefaultAvatarUrlHolder) ServiceLocator.getBean("defaultAvatarUrl")).getUrl();
    }
    return avatarUrl;
  }

  public Iterable<Entity> getPossibleGroupsToAdd(final Entity entity) {
    // Returns all groups except those directly linked to the user; groups the user belongs to only
    // through ancestry are still offered.
    return QueryOperations.exclude(UserGroupRootImpl.getAllGroups(), AssociationSemantics.getToMany(entity, "groups"));
  }

  public List<Entity> getProjects(Permission permission, final Entity entity) {
    // getProjectsNullable may return null, and interpretProjectsSet turns that into an empty list,
    // so callers of this method never see null.
    List<Entity> res = getProjectsNullable(permission, entity);
    return interpretProjectsSet(res, entity);
  }

  public List<Entity> getProjects(Entity permission, final Entity entity) {
    return getProjects(RoleImpl.fromDeprecated(permission), entity);
  }

  /**
   * Protected so a subclass can map the nullable project list differently; here null simply
   * becomes an immutable empty list.
   */
  protected List<Entity> interpretProjectsSet(@Nullable List<Entity> res, final Entity entity) {
    return (res == null ? Collections.<Entity>emptyList() : res);
  }

  /**
   * Asks Security with the hidden-projects flag set. returnNull true returns its null unchanged,
   * which tryChangeGroup needs to tell a permission held nowhere from an empty list.
   */
  public List<Entity> getProjectsWithHidden(Permission permission, boolean returnNull, final Entity entity) {
    List<Entity> res = ((Security) ServiceLocator.getBean("security")).getProjects(entity, permission, true);
    if (returnNull) {
      return res;
    } else {
      return interpretProjectsSet(res, entity);
    }
  }

  /**
   * Same query with the hidden flag off, and null is passed through unchanged; the visibility
   * filters below treat null and an empty list differently.
   */
  public List<Entity> getProjectsNullable(Permission permission, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getProjects(entity, permission, false);
  }

  public Set<Permission> getPermissions(final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getPermissions(entity, false);
  }

  public Iterable<Entity> getUserGroups(final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getUserGroups(entity);
  }

  public boolean hasPermission(Permission permission, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(entity, permission);
  }

  /**
   * Entity-typed permissions are converted with RoleImpl.fromDeprecated before the check.
   */
  public boolean hasPermission(Entity permission, final Entity entity) {
    return hasPermission(RoleImpl.fromDeprecated(permission), entity);
  }

  public boolean hasPermission(Entity permission, Entity project, final Entity entity) {
    return hasPermission(RoleImpl.fromDeprecated(permission), project, entity);
  }

  /**
   * An empty project set returns true without any check; otherwise it returns true as soon as one
   * project grants the permission.
   */
  public boolean hasPermissionInAtLeastOneProject(final Permission permission, Iterable<Entity> projects, final Entity entity) {
    if (QueryOperations.isEmpty(projects)) {
      return true;
    }
    return !(QueryOperations.isEmpty(Sequence.<Entity>fromIterable(projects).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return hasPermission(permission, it, entity);
      }
    })));
  }

  /**
   * An empty project set also returns true; otherwise it returns true only when no project lacks
   * the permission.
   */
  public boolean hasPermissionInAllProject(final Permission permission, Iterable<Entity> projects, final Entity entity) {
    if (QueryOperations.isEmpty(projects)) {
      return true;
    }
    return QueryOperations.isEmpty(Sequence.<Entity>fromIterable(projects).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(hasPermission(permission, it, entity));
      }
    }));
  }

  public boolean hasPermission(String _class, Operation operation, final Entity entity) {
    // permissionAux resolves the permission from the entity class name and the operation before
    // the global check.
    return hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(_class, operation), entity);
  }

  public boolean hasPermission(Permission permission, Entity project, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(entity, permission, project);
  }

  public boolean hasPermission(String _class, Operation operation, Entity project, final Entity entity) {
    return hasPermission(((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(_class, operation), project, entity);
  }

  /**
   * Keeps the permissions the user holds, in their input order, in a new list.
   */
  public Iterable<Permission> filterPermissions(Iterable<Permission> permissions, final Entity entity) {
    final List<Permission> res = ListSequence.fromList(new ArrayList<Permission>());
    Sequence.<Permission>fromIterable(permissions).visitAll(new IVisitor<Permission>() {
      public void visit(Permission it) {
        if (hasPermission(it, entity)) {
          ListSequence.fromList(res).addElement(it);
        }
      }
    });
    return res;
  }

  /**
   * Filters the whole input before testing for emptiness, so every permission is checked even
   * after the first match.
   */
  public boolean hasAtLeastOnePermission(Iterable<Permission> permissions, final Entity entity) {
    return Sequence.fromIterable(filterPermissions(permissions, entity)).isNotEmpty();
  }

  public boolean hasRole(String roleName, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).hasRole(entity, roleName);
  }

  /**
   * Private form without a prototype. The read flag is true for the read getters and false for the
   * write getters below.
   */
  private Iterable<Entity> getPermittedProjectCustomFields(final boolean sorted, final boolean read, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(entity, sorted, read);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(boolean sorted, boolean read, Entity prototype, final Entity entity) {
    return ((Security) ServiceLocator.getBean("security")).getPermittedProjectCustomFields(entity, sorted, read, prototype);
  }

  /**
   * The four public read and write getters fix the read flag and forward through the registered
   * instance to the matching overload.
   */
  public Iterable<Entity> getReadPermittedProjectCustomFields(final boolean sorted, final Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, true, entity);
  }

  public Iterable<Entity> getReadPermittedProjectCustomFields(boolean sorted, Entity prototype, Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, true, prototype, entity);
  }

  public Iterable<Entity> getWritePermittedProjectCustomFields(final boolean sorted, final Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, false, entity);
  }

  public Iterable<Entity> getWritePermittedProjectCustomFields(boolean sorted, Entity prototype, Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getPermittedProjectCustomFields(sorted, false, prototype, entity);
  }

  /**
   * Takes the first group with this exact name; an unknown name gives false.
   */
  public boolean isInGroup(String groupName, final Entity entity) {
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", groupName)));
    if (EntityOperations.equals(group, null)) {
      return false;
    }
    return isInGroup(group, entity);
  }

  /**
   * A null group counts as no restriction and gives true, as does any group flagged allUsersGroup;
   * otherwise membership is taken from getUserGroups.
   */
  public boolean isInGroup(final Entity group, final Entity entity) {
    if (EntityOperations.equals(group, null)) {
      return true;
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      return true;
    }
    return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getUserGroups(entity), group);
  }

  /**
   * Starts from the directly linked groups and unites each group's ancestors into the result, so
   * inherited groups are included.
   */
  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(final Entity entity) {
    final Wrappers._T<Iterable<Entity>> res = new Wrappers._T<Iterable<Entity>>(AssociationSemantics.<Entity>getToMany(entity, "groups"));
    Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "groups")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        res.value = QueryOperations.union(res.value, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getAncestors(it));
      }
    });
    return res.value;
  }

  public Iterable<Entity> getVisibleUserGroupsSorted(final Entity entity) {
    // The permission checked belongs to the current resident, not to this user. Readers of user
    // groups see every group; others see only this user's groups and their ancestors, in both
    // cases after the all-users group.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
      return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.<Entity>query(UserGroupRootImpl.getAllGroups(), "UserGroup", new SortByProperty(null, "name", true)));
    } else {
      return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.<Entity>query(getUserGroupsExcludingAllUsersGroup(entity), "UserGroup", new SortByProperty(null, "name", true)));
    }
  }

  /**
   * Uses the projects where the user can read issues as the permitted set.
   */
  public Iterable<Entity> applyPermissions(Iterable<Entity> issues, final Entity entity) {
    List<Entity> projects = getProjectsNullable(Permission.READ_ISSUE, entity);
    return applyPermissions(issues, projects, entity);
  }

  /**
   * Visible issues are those in readable projects that also pass the group restrictions, plus the
   * user's own reported issues in projects where they may only create. Drafts and deleted issues
   * are removed from the union at the end.
   */
  public Iterable<Entity> applyPermissions(Iterable<Entity> issuesOriginal, Iterable<Entity> permittedProjects, final Entity entity) {
    Iterable<Entity> visibleReported;
    List<Entity> createProjectsList = getProjectsNullable(Permission.CREATE_ISSUE, entity);
    if (createProjectsList == null) {
      // A null list of create projects adds no reported issues.
      visibleReported = QueryOperations.<Entity>empty("Issue");
    } else if (createProjectsList.isEmpty()) {
      // An empty list of create projects adds every issue this user reported, whatever its
      // project.
      visibleReported = QueryOperations.<Entity>query(issuesOriginal, "Issue", new LinkEqual("reporter", entity));
    } else {
      // own reported issues only matter in projects where the issues are not readable anyway
      Set<Entity> createProjects = new HashSet<Entity>(createProjectsList);
      if (permittedProjects != null) {
        SetSequence.<Entity>fromSet(createProjects).removeSequence(Sequence.<Entity>fromIterable(permittedProjects));
      }
      // If every create project is already readable, nothing is left to add. Setting null makes
      // applyVisibleReported return no issues, since filterByPermittedProjects maps null to the
      // empty query. With create rights in A and B and read rights in A, only reported issues in B
      // are added.
      if (QueryOperations.isEmpty(createProjects)) {
        createProjects = null;
      }
      visibleReported = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).applyVisibleReported(issuesOriginal, createProjects, entity);
    }
    // Group restrictions are evaluated over all issues and then intersected with the project
    // filter, instead of being applied to issuesOriginal directly.
    Iterable<Entity> onlyVisibleIssues = QueryOperations.intersect(filterByPermittedProjects(issuesOriginal, permittedProjects, entity), ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).applyGroupPermissions(QueryOperations.<Entity>queryGetAll("Issue"), entity));
    return IssueImpl.excludeDraftsAndDeleted(QueryOperations.union(onlyVisibleIssues, visibleReported));
  }

  /**
   * Same project-based visibility as applyPermissions, but without group restrictions. The create
   * projects are passed straight through, so readable projects are not removed from that set
   * first.
   */
  public Iterable<Entity> applyBasePermissions(Iterable<Entity> issuesOriginal, final Entity entity) {
    Iterable<Entity> permittedProjects = getProjectsNullable(Permission.READ_ISSUE, entity);
    Iterable<Entity> onlyVisibleIssues = filterByPermittedProjects(issuesOriginal, permittedProjects, entity);
    List<Entity> createProjectsList = getProjectsNullable(Permission.CREATE_ISSUE, entity);
    Iterable<Entity> visibleReported = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).applyVisibleReported(issuesOriginal, createProjectsList, entity);
    return IssueImpl.excludeDraftsAndDeleted(QueryOperations.union(onlyVisibleIssues, visibleReported));
  }

  public Iterable<Entity> applyGroupPermissions(Iterable<Entity> issues, final Entity entity) {
    // An issue passes when the user reported it or when it has no permitted group; issues limited
    // to one of the user's groups are added below.
    Iterable<Entity> result = QueryOperations.<Entity>query(issues, "Issue", new Or(new LinkEqual("reporter", entity), new LinkEqual("permittedGroup", null)));
    Entity allUsers = (Entity) ServiceLocator.getBean("allUsersGroup");
    for (Entity group : Sequence.fromIterable(getUserGroups(entity))) {
      // The all-users group bean is skipped, so an issue whose permitted group is that group is
      // not added by this loop.
      if (!(EntityOperations.equals(group, allUsers))) {
        result = QueryOperations.union(result, QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("permittedGroup", group)));
      }
    }
    return result;
  }

  private Iterable<Entity> applyVisibleReported(Iterable<Entity> issuesOriginal, Iterable<Entity> permittedProjects, final Entity entity) {
    // Restricts the issues to the given projects through the registered instance, then keeps only
    // those reported by this user.
    Iterable<Entity> issues = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).filterByPermittedProjects(issuesOriginal, permittedProjects, entity);
    return QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("reporter", entity));
  }

  /**
   * A null issue set gives null, and a null project list gives no issues. An empty project list,
   * or one whose size equals the total project count, returns the issues unfiltered.
   */
  private Iterable<Entity> filterByPermittedProjects(Iterable<Entity> issues, Iterable<Entity> permittedProjects, final Entity entity) {
    if (issues == null) {
      return null;
    }
    if (permittedProjects == null) {
      return QueryOperations.<Entity>empty("Issue");
    }
    // roughSize may be an estimate, so the equality shortcut above and the half-way split below
    // depend on that estimate.
    int totalProjectsCount = QueryOperations.roughSize(QueryOperations.<Entity>queryGetAll("Project"));
    int permittedProjectsCount = (int) QueryOperations.getSize(permittedProjects);
    if (permittedProjectsCount == 0 || totalProjectsCount == permittedProjectsCount) {
      return issues;
    }
    // include permitted projects or exclude the others, whichever needs fewer queries
    Iterable<Entity> accessibleIssues;
    // With 10 projects and 3 permitted, the code unites 3 per-project queries; with 8 permitted,
    // it instead applies 2 exclusion filters for the other projects.
    if (permittedProjectsCount <= totalProjectsCount / 2) {
      accessibleIssues = null;
      for (Entity p : Sequence.fromIterable(permittedProjects)) {
        Iterable<Entity> projectIssues = QueryOperations.<Entity>query(issues, "Issue", new LinkEqual("project", p));
        accessibleIssues = (accessibleIssues == null ? projectIssues : QueryOperations.union(accessibleIssues, projectIssues));
      }
    } else {
      accessibleIssues = issues;
      for (Entity p : Sequence.fromIterable(QueryOperations.exclude(((Iterable<Entity>) QueryOperations.<Entity>queryGetAll("Project")), permittedProjects))) {
        accessibleIssues = QueryOperations.<Entity>query(accessibleIssues, "Issue", new UnaryNot(new LinkEqual("project", p)));
      }
    }
    return accessibleIssues;
  }

  public boolean isGuest(final Entity entity) {
    return ((UserService) ServiceLocator.getBean("userService")).isGuest(entity);
  }

  public boolean isRoot(final Entity entity) {
    return ((UserService) ServiceLocator.getBean("userService")).isRoot(entity);
  }

  public boolean hasAccessAdminUI(final Entity entity) {
    // Every check is made for the current resident, not for this user; any one of the five read or
    // admin permissions opens the admin UI.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident());
  }

  /**
   * Picks the first admin page the current resident may read, in the order Projects, Users,
   * Groups, Roles, Settings, and returns null when none applies.
   */
  public String getAdminUIUri(final Entity entity) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Projects", "", (QueryParameter[]) (QueryParameter[]) (new QueryParameter[]{}));
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Users", "groupName", (QueryParameter[]) (QueryParameter[]) (new QueryParameter[]{}));
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Groups", "", (QueryParameter[]) (QueryParameter[]) (new QueryParameter[]{}));
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Roles", "", (QueryParameter[]) (QueryParameter[]) (new QueryParameter[]{}));
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      return UrlUtil.getHtmlTemplateUri("Settings", "", (QueryParameter[]) (QueryParameter[]) (new QueryParameter[]{}));
    }
    return null;
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    return isAccessible(OperationImpl.toOperation(operation), entity);
  }

  public boolean isAccessible(Operation operation, final Entity entity) {
    // Access is granted when the current resident is this user or holds the User permission for
    // the operation. Deleting the root user is refused whoever asks.
    return (EntityOperations.equals(CurrentUserResidence.getResident(), entity) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission("User", operation, CurrentUserResidence.getResident())) && (operation != Operation.DELETE || !(EntityOperations.equals(entity, ((UserService) ServiceLocator.getBean("userService")).getRoot())));
  }

  /**
   * The shorter overloads fill in tmp false and a null project and route through the registered
   * instance to the four-argument form.
   */
  public Entity getNewDraft(final Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getNewDraft(false, entity);
  }

  public Entity getNewDraft(boolean tmp, final Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getNewDraft(((Entity) null), tmp, entity);
  }

  public Entity getNewDraft(Entity inProject, final Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getNewDraft(inProject, false, entity);
  }

  public Entity getNewDraft(Entity inProject, boolean tmp, final Entity entity) {
    // A null project, or one where the user may not create issues, is replaced by
    // getDraftInitialProject, which throws when the user can create issues nowhere.
    boolean projectNullOrUnaccessible = EntityOperations.equals(inProject, null) || !(hasPermission(Permission.CREATE_ISSUE, inProject, entity));
    if (projectNullOrUnaccessible) {
      inProject = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getDraftInitialProject(entity);
    }
    // With multiple drafts disabled, the user keeps a single draft. It is created on first use and
    // later reused, and moved to the chosen project only while its summary and description are
    // still empty.
    if (!(((MultipleDraftsFeatureFlag) ServiceLocator.getBean("multipleDraftsFeatureFlag")).isEnabled())) {
      Entity result = QueryOperations.getFirst(AssociationSemantics.getToMany(entity, "draft"));
      if (EntityOperations.equals(result, null)) {
        result = IssueImpl.createDraft(entity, inProject);
      } else {
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(result, "Issue")).isEmptySummaryAndDescription(result)) {
          AggregationAssociationSemantics.setManyToOne(inProject, "issues", "project", result);
        }
      }
      return result;
    }
    // With multiple drafts enabled, a new draft is created on each call, with tmp passed through.
    return IssueImpl.createDraft(entity, inProject, tmp);
  }

  public Entity getLatestDraft(final Entity entity) {
    // Drafts are ordered by "updated" with the ascending flag false, so the first one is the most
    // recently updated.
    return QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getOrderedDrafts(entity));
  }

  public Iterable<Entity> getOrderedDrafts(final Entity entity) {
    Iterable<Entity> drafts = ((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).getDrafts(entity);
    return QueryOperations.<Entity>query(drafts, "Issue", new SortByProperty(null, "updated", false));
  }

  public Iterable<Entity> getDrafts(final Entity entity) {
    // When multiple drafts are enabled, drafts flagged tmp are hidden; otherwise every linked
    // draft is returned.
    if (((MultipleDraftsFeatureFlag) ServiceLocator.getBean("multipleDraftsFeatureFlag")).isEnabled()) {
      return QueryOperations.<Entity>query(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(entity, "draft")), "Issue", new UnaryNot(new PropertyEqual("tmp", true)));
    } else {
      return AssociationSemantics.getToMany(entity, "draft");
    }
  }

  /**
   * throwAccessSecurityException always throws, so an empty project list never reaches the project
   * choice or projects.get(0).
   */
  public Entity getDraftInitialProject(final Entity entity) {
    List<Entity> projects = getProjects(Permission.CREATE_ISSUE, entity);
    if (projects.isEmpty()) {
      throwAccessSecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.No_projects_with_permission_to_create_issues_found"));
    }
    Entity result;
    Entity initialUserProfile = AssociationSemantics.getToOne(entity, "profile");
    Entity filterFolder = AssociationSemantics.getToOne(initialUserProfile, "filterFolder");
    Iterable<Entity> profileProjects;
    // The assignment to profileProjects runs only when a filter folder exists, because && stops
    // early; a folder selecting exactly one project decides the choice.
    if (!(EntityOperations.equals(filterFolder, null)) && QueryOperations.getSize(profileProjects = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(filterFolder, "IssueFolder")).getQueryProjects(filterFolder)) == 1) {
      result = QueryOperations.getFirst(profileProjects);
    } else {
      // Without such a folder, the project of the user's last created issue is used; a missing
      // lastCreated yields no project and the permission test below fails.
      result = AssociationSemantics.getToOne(AssociationSemantics.getToOne(initialUserProfile, "lastCreated"), "project");
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).hasPermission(Permission.CREATE_ISSUE, result, entity)) {
      return result;
    }
    // Falls back to the first project in the create-permission list when the preferred project is
    // missing or not permitted.
    return projects.get(0);
  }

  /**
   * With create false, this returns the first existing comment draft for the issue, or null when
   * there is none.
   */
  public Entity getCommentDraft(Entity issue, boolean create, final Entity entity) {
    if (create) {
      return DraftCommentImpl.getOrCreate(entity, issue);
    }
    return QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "draftComments"), "DraftComment", new LinkEqual("issue", issue)));
  }

  public Entity getCommentDraft(Entity issue, final Entity entity) {
    // Defaults to creating the comment draft when it is missing.
    return getCommentDraft(issue, true, entity);
  }

  public boolean hasCommentDraft(Entity issue, final Entity entity) {
    Iterable<Entity> drafts = QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(entity, "draftComments"), "DraftComment", new LinkEqual("issue", issue));
    return !(QueryOperations.isEmpty(drafts));
  }

  /**
   * Drafts are removed and flushed while the workflow listener ignores this thread, so the
   * removals do not trigger issue workflows. The finally block restores the listener even if a
   * removal or the flush fails.
   */
  public void clearDrafts(final Entity entity) {
    boolean draftsExist = !(QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "draft")));
    if (draftsExist) {
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
      try {
        Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(entity, "draft")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
        DnqUtils.getCurrentTransientSession().flush();
      } finally {
        ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
      }
    }
  }

  public void delete(final Entity entity) {
    // The access check runs first and throws a SecurityException, which adds a login hint for
    // guests, before anything is removed.
    checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return UserImpl.this.isAccessible(Operation.DELETE, entity);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_can_t_delete_this_user"));
    ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
    // The flush stays inside the try block so the listener still ignores the thread while the
    // flush runs.
    try {
      EntityOperations.remove(entity);
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
    }
  }

  public boolean hasAccessToCommands(final Entity entity) {
    // Any one of four issue-editing permissions, checked without a project, gives access to
    // commands.
    return hasPermission(Permission.UPDATE_ISSUE, entity) || hasPermission(Permission.PRIVATE_UPDATE_ISSUE, entity) || hasPermission(Permission.CREATE_COMMENT, entity) || hasPermission(Permission.LINK_ISSUE, entity);
  }

  public boolean hasAccessToCommands(Iterable<Entity> projects, final Entity entity) {
    // Stops at the first project that grants command access; an empty project list gives false.
    for (final Entity project : projects) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(entity, "User")).hasAccessToCommandsInProject(project, entity)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAccessToCommandsInProject(Entity project, final Entity entity) {
    return hasPermission(Permission.UPDATE_ISSUE, project, entity) || hasPermission(Permission.PRIVATE_UPDATE_ISSUE, project, entity) || hasPermission(Permission.CREATE_COMMENT, project, entity) || hasPermission(Permission.LINK_ISSUE, project, entity);
  }

  /**
   * The current resident must be able to grant every permission carried by the group's roles
   * before the user is added; removeGroup applies the same rule before removal.
   */
  public void addGroup(final Entity group, final Entity entity) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
    ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(entity, group);
  }

  public void removeGroup(final Entity group, final Entity entity) {
    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).tryChangeGroup(group, CurrentUserResidence.getResident());
    ((Security) ServiceLocator.getBean("security")).removeUserFromUserGroup(entity, group);
  }

  /**
   * For each role assignment of the group and each permission of its role, the acting user's
   * project list for that permission, hidden projects included and null when held nowhere, must
   * cover the projects of the assignment.
   */
  protected void tryChangeGroup(Entity group, final Entity entity) {
    for (Entity userRole : ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)) {
      Iterable<Entity> userRoleProjects = AssociationSemantics.getToMany(userRole, "projects");
      for (Permission permission : RoleImpl.fromDeprecated(AssociationSemantics.<Entity>getToMany(AssociationSemantics.getToOne(userRole, "role"), "permissions"))) {
        UserImpl.tryDelegatePermissions(getProjectsWithHidden(permission, true, entity), permission, group, userRoleProjects);
      }
    }
  }

  /**
   * Merges u into this user: u may be neither the logged-in user, this same user, nor the guest.
   * Each registered UserMergeHandler runs in turn, and u is removed only after all of them have
   * run.
   */
  public void merge(final Entity u, final Entity entity) {
    if (EntityOperations.equals(u, CurrentUserResidence.getResident())) {
      throw (EntityOperations.isRemoved(u) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_merge_logged_in_user"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_merge_logged_in_user"), ((TransientEntity) u))));
    }
    if (EntityOperations.equals(u, entity)) {
      throw (EntityOperations.isRemoved(u) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_merge_a_user_with_itself"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Can_t_merge_a_user_with_itself"), ((TransientEntity) u))));
    }
    // Only u is checked for being the guest; the surviving user is not checked here.
    boolean isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isGuest(u);
    if (isGuest) {
      throw (EntityOperations.isRemoved(u) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Guest_can_t_take_part_in_merge_operation"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.Guest_can_t_take_part_in_merge_operation"), ((TransientEntity) u))));
    }
    Sequence.fromIterable(((Iterable<UserMergeHandler>) ((UserMergeHandlers) ServiceLocator.getBean("userMergeHandlers")).getHandlers())).visitAll(new IVisitor<UserMergeHandler>() {
      public void visit(UserMergeHandler it) {
        it.handle(u, entity);
      }
    });
    EntityOperations.remove(u);
  }

  public boolean isSystem(final Entity entity) {
    // Always false for ordinary users.
    return false;
  }

  public boolean canUpdateProfile(Entity user, final Entity entity) {
    // Editing one's own profile needs UPDATE_PROFILE; editing another user's profile needs
    // UPDATE_NOT_OWN_PROFILE held by the current resident.
    if (EntityOperations.equals(user, CurrentUserResidence.getResident())) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_PROFILE, user);
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_NOT_OWN_PROFILE, CurrentUserResidence.getResident());
  }

  /**
   * The user's own roles and the roles of the user's direct groups.
   */
  public Iterable<Entity> getUserRoles(final Entity entity) {
    return QueryOperations.union(AssociationSemantics.getToMany(entity, "userRoles"), QueryOperations.selectManyDistinct(AssociationSemantics.getToMany(entity, "groups"), "groupRoles"));
  }

  /**
   * Computes the same role set as getUserRoles in memory. When trace logging is on, a stack trace
   * is logged to find callers, and the HashSet removes roles held both directly and through a
   * group.
   */
  public Iterable<Entity> getUserRolesInMemory(final Entity entity) {
    if (log.isTraceEnabled()) {
      log.trace("Slow method getUserRolesInMemory() called", new Throwable());
    }
    Set<Entity> result = new HashSet<Entity>();
    for (Entity role : AssociationSemantics.<Entity>getToMany(entity, "userRoles")) {
      result.add(role);
    }
    for (Entity role : QueryOperations.distinct(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(entity, "groups")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.<Entity>getToMany(it, "groupRoles");
      }
    }))) {
      result.add(role);
    }
    return result;
  }

  /**
   * Each static constructor goes through the registered instance, so a subclass registered for
   * User supplies the _constructor behaviour.
   */
  public static Entity constructor() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String login) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, __ENTITY_TYPE__);
  }

  public static Entity constructor(String login, boolean allowBanned) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, allowBanned, __ENTITY_TYPE__);
  }

  /**
   * A user with a profile but no login, licence check or groups, for callers that fill it in.
   */
  public static Entity createFakeUser() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(true, __ENTITY_TYPE__);
  }

  /**
   * Routes to the same profile-only overload as createFakeUser; withProfile selects the overload
   * and its value is not read.
   */
  protected static Entity constructor(boolean withProfile) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(withProfile, __ENTITY_TYPE__);
  }

  /**
   * Creates a user with login, email, hashed password and name only, with no licence check,
   * profile or group set-up.
   */
  private static Entity constructor(String login, String email, String password, String name) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, email, password, name, __ENTITY_TYPE__);
  }

  /**
   * A null project list means the acting user holds the permission in no project, so the call
   * always throws. An empty list skips every check. For a non-empty list, forProjects decides what
   * must be covered.
   */
  public static void tryDelegatePermissions(List<Entity> userProjects, Permission permission, Entity principal, Iterable<Entity> forProjects) {
    if (userProjects == null) {
      throw (EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}", permission.getVisibleName()))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}", permission.getVisibleName()), ((TransientEntity) principal))));
    } else {
      int userProjectsSize = userProjects.size();
      if (userProjectsSize > 0) {
        if (QueryOperations.isEmpty(forProjects)) {
          // An empty forProjects stands for a role on all projects, so the user must hold the
          // permission on at least as many projects as exist that are neither archived nor still
          // being imported. With 4 such projects and 3 of the user's, the call throws.
          int allValidProjectsCount = (int) QueryOperations.getSize(QueryOperations.<Entity>query(null, "Project", new UnaryNot(new Or(new PropertyEqual("needsToContinueImport", true), new PropertyEqual("archived", true)))));
          if (userProjectsSize < allValidProjectsCount) {
            throw (EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}_on_all_projects", permission.getVisibleName()))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}_on_all_projects", permission.getVisibleName()), ((TransientEntity) principal))));
          }
        } else {
          // Any listed project outside the user's own list fails, and the error names the first
          // such project.
          Iterable<Entity> badProjects = QueryOperations.exclude(forProjects, userProjects);
          if (!(QueryOperations.isEmpty(badProjects))) {
            throw (EntityOperations.isRemoved(principal) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}_on_project_{1}", permission.getVisibleName(), PrimitiveAssociationSemantics.get(QueryOperations.getFirst(badProjects), "name", String.class, IssueFolderImpl.getNullName())))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.You_cannot_manipulate_permission_that_you_don_t_have_yourself_{0}_on_project_{1}", permission.getVisibleName(), PrimitiveAssociationSemantics.get(QueryOperations.getFirst(badProjects), "name", String.class, IssueFolderImpl.getNullName())), ((TransientEntity) principal))));
          }
        }
      }
    }
  }

  /**
   * Matches only on login. A new user gets the licence check and registration with allowBanned
   * false, while an existing user is returned without its email, password or name being updated.
   */
  public static Entity createOrFindUser(String login, String email, String password, String name) {
    Entity res = UserImpl.findOrCreate(login, email, password, name, new String[]{"login"});
    if (EntityOperations.isNew(res)) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(res, "User")).checkLisenceAndRegister(false, res);
    }
    return res;
  }

  /**
   * A null login gives null without a query; otherwise the first user with exactly that login, or
   * null.
   */
  public static Entity findUser(String login) {
    if (login == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.<Entity>query(UserImpl.all(), "User", new PropertyEqual("login", login)));
  }

  /**
   * Collects users through every role that has the permission, or through all roles when the
   * permission is null. A user role counts when it applies to the given project or to no project,
   * and each one adds its own user or every user of its group including child groups.
   */
  public static Iterable<Entity> getUsersWithPermission(Permission permission, Entity project) {
    Iterable<Entity> roles;
    Iterable<Entity> result = QueryOperations.<Entity>empty("User");
    if (permission != null) {
      roles = QueryOperations.<Entity>query(null, "Role", new LinkEqual("permissions", RoleImpl.toDeprecated(permission)));
    } else {
      roles = QueryOperations.<Entity>queryGetAll("Role");
    }
    for (Entity role : roles) {
      Iterable<Entity> userRoles = QueryOperations.<Entity>query(null, "UserRole", new LinkEqual("role", role));
      if (!(EntityOperations.equals(project, null))) {
        userRoles = QueryOperations.intersect(userRoles, QueryOperations.<Entity>query(null, "UserRole", new Or(new LinkEqual("projects", project), new LinkEqual("projects", null))));
      }
      for (Entity userRole : userRoles) {
        Entity user = AssociationSemantics.getToOne(userRole, "user");
        if (!(EntityOperations.equals(user, null))) {
          result = QueryOperations.union(result, QueryOperations.singleton(user));
        } else {
          result = QueryOperations.union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.getToOne(userRole, "userGroup")));
        }
      }
    }
    return result;
  }

  /**
   * Evaluates the check once and, when it is false, throws through throwAccessSecurityException.
   */
  public static void checkAccess(_FunctionTypes._return_P0_E0<? extends Boolean> check, String msg) {
    boolean accessible = check.invoke();
    if (!(accessible)) {
      throwAccessSecurityException(msg);
    }
  }

  /**
   * Always throws a SecurityException, so callers may treat the call as ending the method.
   */
  public static void throwAccessSecurityException(String msg) throws SecurityException {
    String report = msg;
    boolean guest = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
    if (guest) {
      // suggest logging in to a guest
      report += (String) ContentBuilder.<String>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("User.Try_to_{log_in}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().renew().url()));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("User.log_in", builderContext);
              builderContext.append("</a>");
            }
          });
        }
      }, false);
    }
    throw new SecurityException(report);
  }

  /**
   * Open registration requires both a completed setup and registration not being disabled; only
   * then is the seat limit consulted.
   */
  public static boolean canBeCreated() {
    Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    if ((Boolean) PrimitiveAssociationSemantics.get(amd, "setupComplete", Boolean.class, null) && !((Boolean) PrimitiveAssociationSemantics.get(amd, "disableNewUsersRegistration", Boolean.class, null))) {
      return UserImpl.userCanBeCreated(false);
    }
    return false;
  }

  /**
   * Integer.MAX_VALUE marks an unlimited licence and is returned as it is. Otherwise seats minus
   * counted users is computed in a new transaction, so 25 seats with 20 counted gives 5, and
   * pending changes in the caller's transaction are not included.
   */
  public static int getAvailableUsersCount() {
    final int userCount = CharismaLicenseChecker.getUserCount();
    if (userCount == Integer.MAX_VALUE) {
      return userCount;
    }
    return _Txn.<Integer>evalNew(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        return userCount - (int) QueryOperations.getSize(IsReporterUtil.filterReportersWithoutBanned(UserImpl.all(), false));
      }
    });
  }

  /**
   * Counts in the caller's transaction, so users created or changed but not yet flushed are
   * included; the result becomes negative once they exceed the limit.
   */
  private static int getAvailableUsersCountForCurrentTransaction() {
    final int userCount = CharismaLicenseChecker.getUserCount();
    if (userCount == Integer.MAX_VALUE) {
      return userCount;
    }
    return userCount - (int) QueryOperations.getSize(IsReporterUtil.filterReportersSafe(UserImpl.all(), false));
  }

  public static boolean canBeCreatedManually() {
    return UserImpl.userCanBeCreated(false);
  }

  /**
   * Counts every non-banned user under the licence lock. userAlreadyCreated subtracts the new user
   * already in the session: with 10 seats and 10 counted, false gives 10 < 10 and fails, while
   * true gives 9 < 10 and passes.
   */
  private static boolean userCanBeCreated(boolean userAlreadyCreated) {
    synchronized (((CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker"))) {
      final int userCount = CharismaLicenseChecker.getUserCount();
      if (userCount == Integer.MAX_VALUE) {
        return true;
      }
      int createdUsers = UserImpl.getAllUsersSizeForLicenseCheck() - (userAlreadyCreated ? 1 : 0);
      return (createdUsers < userCount);
    }
  }

  public static Iterable<Entity> filterBanned(Iterable<Entity> users, final boolean banned) {
    final Iterable<Entity> result;
    if (banned) {
      result = QueryOperations.<Entity>query(users, "User", new PropertyEqual("banned", true));
    } else {
      // The negated equality keeps users whose banned flag is unset, as well as those with false.
      result = QueryOperations.<Entity>query(users, "User", new UnaryNot(new PropertyEqual("banned", true)));
    }
    return result;
  }

  /**
   * Users not banned whose only roles are reporter roles.
   */
  public static int getReportersSizeForLicenseCheck() {
    return (int) QueryOperations.getSize(QueryOperations.query(UserImpl.filterBanned(UserImpl.all(), false), "User", new PropertyEqual("reporter", true)));
  }

  public static int getAllUsersSizeForLicenseCheck() {
    // Counts every non-banned user, reporters included, as used for the licence comparisons above.
    return (int) QueryOperations.getSize(UserImpl.filterBanned(UserImpl.all(), false));
  }

  public static Iterable<Entity> getOnlineUsers() {
    return ((SessionManager) ServiceLocator.getBean("sessionManager")).getOnlineUsers();
  }

  public static boolean isValidLogin(String login) {
    // Null and empty logins pass; any other login passes only when it has no space character.
    return login == null || login.length() == 0 || login.indexOf(' ') < 0;
  }

  public static Iterable<Entity> all() {
    // Reads every User through the current transient session, so a transaction must be open.
    return Sequence.fromIterable(DnqUtils.getCurrentTransientSession().getAll("User"));
  }

  /**
   * Builds a find-or-create helper. query() narrows the parent query by each field named in
   * queriedParams, and created() always writes all four fields, hashing the password. An empty
   * fullName becomes null in both, so lookups and stored values agree.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String type, final String login, final String email, final String password, String fullName, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(type, queriedParams);
    final String __var__login = login;
    final String __var__email = email;
    final String __var__password = password;
    final String __var__fullName = (fullName == null || fullName.length() <= 0 ? null : fullName);
    return new BasePersistentClassImpl.QueryingEntityCreator(type) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("login")) {
          result = QueryOperations.<Entity>query(result, "User", new PropertyEqual("login", __var__login));
        }
        if (queriedParams.contains("email")) {
          result = QueryOperations.<Entity>query(result, "User", new PropertyEqual("email", __var__email));
        }
        if (queriedParams.contains("password")) {
          result = QueryOperations.<Entity>query(result, "User", new PropertyEqual("password", __var__password));
        }
        if (queriedParams.contains("fullName")) {
          result = QueryOperations.<Entity>query(result, "User", new PropertyEqual("fullName", __var__fullName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "login", __var__login, String.class);
        PrimitiveAssociationSemantics.set(entity, "email", __var__email, String.class);
        PrimitiveAssociationSemantics.setHashed(entity, "password", __var__password);
        PrimitiveAssociationSemantics.set(entity, "fullName", __var__fullName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String login, String email, String password, String fullName, String[] queriedParams) {
    // Turns the parameter names into a set for getEntityCreator and lets the creator either return
    // the first match or make a new User.
    return UserImpl.getEntityCreator(__ENTITY_TYPE__, login, email, password, fullName, BasePersistentClassImpl.<String>buildSet(queriedParams)).create();
  }

  private static boolean equalsNullSafe(Object _this_, Object that) {
    // null equals only null, and non-null values are compared with equals.
    return (_this_ != null ? _this_.equals(that) : _this_ == that);
  }

  private static boolean equalsNullSafeCopy(Object _this_, Object that) {
    return (_this_ != null ? _this_.equals(that) : _this_ == that);
  }

  public static boolean isEmptyFullName(String value) {
    return (value == null || value.length() == 0);
  }

  public static boolean isEmptyVisibleName(String value) {
    return (value == null || value.length() == 0);
  }

  public static boolean isEmptyVisibleNameWithLogin(String value) {
    return (value == null || value.length() == 0);
  }

  public static boolean isNotEmpty(String value) {
    return (value != null && value.length() > 0);
  }

  private static boolean notEqualsNullSafe(Object _this_, Object that) {
    // Exact negation of equalsNullSafe: two nulls are equal, and null differs from any non-null
    // value.
    return (_this_ != null ? !(_this_.equals(that)) : _this_ != that);
  }
}
