/*
 * Seeds and maintains the security data of the entity store: roles, users and user groups from a
 * DefaultPermissionScheme, the root administrator with its default watch rules, and the guest
 * account. initPermissionScheme runs three steps in order: missing roles are created, then users,
 * then groups, but groups only while the all-users group has no roles. The root user is cached in
 * the root field, which getRoot fills lazily and restoreRoot overwrites. banExtraUsers trims
 * unbanned users to the licensed count, and restoreRoot calls it before it revives root. Most
 * steps flush the current transient session so later queries see the new entities.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.security.DefaultPermissionScheme;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class BaseSecurity implements Security {
  
  protected static Log log = LogFactory.getLog(BaseSecurity.class);
  /**
   * Cached root user entity, filled lazily by getRoot and replaced by restoreRoot; doCreateRoot
   * uses a local variable of the same name and never sets this field.
   */
  protected Entity root;
  public BaseSecurity() {
  }
  protected Entity doCreateRoot(String login, String password, String fullname) {
    // The returned group is not used; the call comes before the user is constructed, the same
    // order createUsers keeps.
    UserGroupRootImpl.getAllUsersGroup();
    Entity root = UserImpl.constructor(login);
    PrimitiveAssociationSemantics.set(root, "fullName", fullname, String.class);
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    ((InternalPermissionManager)ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(((UserService)ServiceLocator.getBean("userService")).getAdminPermissionGroup(), root, ((UserService)ServiceLocator.getBean("userService")).getAdminDefaultPermissions(), QueryOperations.<Entity>empty("Project"));
    // Flushes the new user and its permissions before the search request and watch rules that
    // refer to root are built.
    DnqUtils.getCurrentTransientSession().flush();
    final Entity searchRequest = SearchRequestImpl.getSearchRequest(root);
    DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.reported_by_me.name", DefaultSavedQueriesContainer.getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()))));
    // Unlike the reported-by-me and commented-by-me rules, the assigned-to-me rule is kept in a
    // variable because it also gets new-issue notification and is registered as the create watch.
    Entity rule = WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.assigned_to_me.name", DefaultSavedQueriesContainer.getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale())));
    DefaultSavedQueriesContainer.setWatch(rule);
    ((WatchRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, rule);
    DefaultSavedQueriesContainer.setCreateWatch(rule);
    DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(root, DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(searchRequest, "youtrack.savedsearch.commented_by_me.name", DefaultSavedQueriesContainer.getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale()))));
    // On a hosted instance whose root.jbaUserName parameter is null or empty, root's profile is
    // flagged so the password must be changed.
    if (ConfigurationUtil.isYoutrackHosted() && isJbaUserNameEmpty(ConfigurationParameter.getParameter("root.jbaUserName"))) {
      PrimitiveAssociationSemantics.set(((UserImpl)DnqUtils.getPersistentClassInstance(root, "User")).getUserProfile(root), "shouldChangePassword", true, Boolean.class);
    }
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isDebugEnabled()) {
      log.debug("Created user '" + login + "'");
    }
    return root;
  }
  /**
   * Existing users, matched by login, keep their full name and password, but their banned flag and
   * permission grant are reapplied from the scheme on every call.
   */
  protected void createUsers(DefaultPermissionScheme dps, Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    for (IMapping<String, DefaultPermissionScheme.UserInfo> record : MapSequence.fromMap(dps.getUsers())) {
      String userLogin = record.key();
      DefaultPermissionScheme.UserInfo info = record.value();
      Entity user = QueryOperations.getFirst(QueryOperations.<Entity>query(UserImpl.all(), "User", new PropertyEqual("login", userLogin)));
      if (EntityOperations.equals(user, null)) {
        UserGroupRootImpl.getAllUsersGroup();
        user = UserImpl.constructor(userLogin);
        PrimitiveAssociationSemantics.set(user, "fullName", info.getFullName(), String.class);
        PrimitiveAssociationSemantics.setHashed(user, "password", info.getPassword());
        if (log.isDebugEnabled()) {
          log.debug("Created user '" + userLogin + "'");
        }
      }
      ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).setBanned(info.getBanned(), user);
      // A user whose permission group is not among the scheme's permission groups gets no grant
      // and is still created.
      if (MapSequence.fromMap(permissionGroups).containsKey(info.getPermissionGroup())) {
        ((InternalPermissionManager)ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(info.getPermissionGroup(), user, MapSequence.fromMap(permissionGroups).get(info.getPermissionGroup()).getPermissions(), QueryOperations.<Entity>empty("Project"));
      }
      // Flushing per user lets the next login query see users created earlier in this loop.
      DnqUtils.getCurrentTransientSession().flush();
    }
  }
  /**
   * Does all its work only while the all-users group has version 0; otherwise it returns without
   * touching any group.
   */
  protected void createUserGroups(DefaultPermissionScheme dps, Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups) {
    final Entity allUsersGroup = UserGroupRootImpl.getAllUsersGroup();
    final String allUsersGroupPermissionsGroup = dps.getAllUsersGroupPermissionGroup();
    if (EntityOperations.getVersion(allUsersGroup) == 0) {
      if (MapSequence.fromMap(permissionGroups).containsKey(allUsersGroupPermissionsGroup)) {
        ((InternalPermissionManager)ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToGroup(allUsersGroupPermissionsGroup, allUsersGroup, MapSequence.fromMap(permissionGroups).get(allUsersGroupPermissionsGroup).getPermissions(), QueryOperations.<Entity>empty("Project"));
      }
      for (IMapping<String, DefaultPermissionScheme.UserGroupInfo> record : MapSequence.fromMap(dps.getUserGroups())) {
        String name = record.key();
        DefaultPermissionScheme.UserGroupInfo info = record.value();
        // Groups are matched by name; an existing group keeps its identity but has its
        // description, addNewUser flag and permission grant overwritten.
        Entity ug = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "UserGroup", new PropertyEqual("name", name)));
        if (EntityOperations.equals(ug, null)) {
          ug = UserGroupImpl.constructor(name);
        }
        PrimitiveAssociationSemantics.set(ug, "description", info.getDescription(), String.class);
        PrimitiveAssociationSemantics.set(ug, "addNewUser", info.getAddNewUsers(), Boolean.class);
        ((InternalPermissionManager)ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToGroup(info.getPermissionGroup(), ug, MapSequence.fromMap(dps.getPermissionGroups()).get(info.getPermissionGroup()).getPermissions(), QueryOperations.<Entity>empty("Project"));
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
  }
  /**
   * Roles already present by name are left as they are; only missing roles get a description and
   * permissions, so editing a scheme's permissions does not change an existing role.
   */
  public void initPermissionScheme(DefaultPermissionScheme dps) {
    Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups = dps.getPermissionGroups();
    for (IMapping<String, DefaultPermissionScheme.PermissionGroupInfo> record : MapSequence.fromMap(permissionGroups)) {
      String roleName = record.key();
      DefaultPermissionScheme.PermissionGroupInfo info = record.value();
      Entity role = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "Role", new PropertyEqual("name", roleName)));
      if (EntityOperations.equals(role, null)) {
        role = RoleImpl.constructor(roleName);
        PrimitiveAssociationSemantics.setBlob(role, "description", info.getDescription());
        for (Permission p : Sequence.fromIterable(info.getPermissions())) {
          // Each Permission is stored through RoleImpl.toDeprecated as a to-many permissions link.
          DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(p));
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
    createUsers(dps, permissionGroups);
    // Group seeding is skipped once the all-users group has any groupRoles, so a second call does
    // not regrant group permissions.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(UserGroupRootImpl.getAllUsersGroup(), "groupRoles"))) {
      createUserGroups(dps, permissionGroups);
    }
  }
  public void createRoot(String login, String password, String fullname) {
    // Creates root only when no user has this login; an existing user is not updated.
    if (QueryOperations.isEmpty(QueryOperations.<Entity>query(UserImpl.all(), "User", new PropertyEqual("login", login)))) {
      doCreateRoot(login, password, fullname);
    }
  }
  @NotNull
  public Entity getRoot() {
    // The lookup runs inside its own transaction, so getRoot can be called outside one; the found
    // entity is cached for later calls.
    if (EntityOperations.equals(root, null)) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // Looks for the fixed login "root", whatever login createRoot or restoreRoot used.
          root = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "User", new PropertyEqual("login", "root")));
        }
      });
    }
    if (EntityOperations.equals(root, null)) {
      throw new IllegalStateException("root is not created");
    }
    // Rechecks the cached field to keep the @NotNull contract, throwing with the class and method
    // name if it is null.
    Entity root = this.root;
    if (root == null) {
      String msg = String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/persistence/user/BaseSecurity", "getRoot");
      throw new IllegalStateException(msg);
    } else {
      return root;
    }
  }
  /**
   * Returns the user with login "guest" whether banned or not, or null when there is none.
   */
  protected Entity getGuestIgnoreBanned() {
    return QueryOperations.getFirst(QueryOperations.<Entity>query(null, "User", new PropertyEqual("login", "guest")));
  }
  public Entity getGuest() {
    Entity guest = getGuestIgnoreBanned();
    // A banned guest is reported as null, so callers treat a banned guest like a missing one.
    if (!(EntityOperations.equals(guest, null)) && ((UserImpl)DnqUtils.getPersistentClassInstance(guest, "User")).isBanned(guest)) {
      return null;
    }
    return guest;
  }
  public void removeUserFromAllGroups(Entity user) {
    // Copies the memberships into a new list first, because each removal changes the groups
    // association being iterated.
    List<Entity> groups = ListSequence.fromListWithValues(new ArrayList<Entity>(), AssociationSemantics.<Entity>getToMany(user, "groups"));
    for (Entity gr : ListSequence.fromList(groups)) {
      removeUserFromUserGroup(user, gr);
    }
  }
  public void addUserToUserGroup(Entity user, Entity group) {
    // Groups flagged allUsersGroup are skipped: membership in them is not stored as a link, so
    // adding or removing is a no-op.
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", group);
    }
  }
  public void removeUserFromUserGroup(Entity user, Entity group) {
    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
      UndirectedAssociationSemantics.removeManyToMany(user, "groups", "users", group);
    }
  }
  /**
   * Works on the guest even when it is already banned, so a banned guest can be unbanned; does
   * nothing without a guest user.
   */
  public void setGuestBanned(boolean banned) {
    Entity guest = getGuestIgnoreBanned();
    if (!(EntityOperations.equals(guest, null))) {
      ((UserImpl)DnqUtils.getPersistentClassInstance(guest, "User")).setBanned(banned, guest);
    }
  }
  public void banExtraUsers() {
    final int allowedUsers;
    // The license checker bean is locked while the user count is read.
    synchronized ((CharismaLicenseCheckerContainer)ServiceLocator.getBean("charismaLicenseChecker")) {
      allowedUsers = CharismaLicenseChecker.getUserCount();
    }
    // Integer.MAX_VALUE means no user limit, and nothing is banned.
    if (allowedUsers == Integer.MAX_VALUE) {
      return;
    }
    Iterable<Entity> users = Sequence.fromIterable(UserImpl.all()).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((UserImpl)DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
      }
    });
    // One more than the excess is banned, leaving allowedUsers - 1 unbanned. Example: 10 unbanned
    // and a limit of 5 give usersToBan 6, so bans happen while the predecremented counter reads 5,
    // 4, 3, 2, 1, 0, and four users remain. restoreRoot calls this before it revives or creates
    // root.
    int usersToBan = QueryOperations.getSize(users) - allowedUsers + 1;
    // The guest counts toward the size but is never picked as a victim; it is null here when
    // banned, in which case it is already outside the unbanned set.
    final Entity guest = this.getGuest();
    users = Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, guest));
      }
    });
    // try to ban users which never were loggen in
    Iterable<Entity> neverEnteredUsers = QueryOperations.<Entity>query(users, "User", new PropertyEqual("lastLoggenIn", (Comparable)null));
    for (Entity victim : Sequence.fromIterable(neverEnteredUsers)) {
      // Predecrement before the check, so the counter still reads 0 on the last allowed ban and -1
      // ends the loop; once -1 is reached, the second loop returns on its first step.
      if (--usersToBan < 0) {
        break;
      }
      ((UserImpl)DnqUtils.getPersistentClassInstance(victim, "User")).setBanned(true, victim);
      if (log.isInfoEnabled()) {
        log.info("User " + PrimitiveAssociationSemantics.get(victim, "login", String.class, "<no user>") + " is banned due to license restrictions");
      }
    }
    // ban the rest
    Iterable<Entity> sortedUsers = QueryOperations.<Entity>query(users, "User", new SortByProperty(null, "lastLoggenIn", true));
    for (Entity victim : Sequence.fromIterable(sortedUsers)) {
      if (--usersToBan < 0) {
        return;
      }
      ((UserImpl)DnqUtils.getPersistentClassInstance(victim, "User")).setBanned(true, victim);
      if (log.isInfoEnabled()) {
        log.info("User " + PrimitiveAssociationSemantics.get(victim, "login", String.class, "<no user>") + " is banned due to license restrictions");
      }
    }
  }
  /**
   * Only fills empty fields: a non-empty email or jabber argument is written only when root's
   * current value is null or empty, so existing values are never overwritten.
   */
  public void updateRootCredentials(String email, String jabber) {
    // Throws IllegalStateException through getRoot if no user with login "root" exists.
    Entity root = this.getRoot();
    if (email != null && email.length() > 0 && isEmailEmpty(PrimitiveAssociationSemantics.get(root, "email", String.class, null))) {
      PrimitiveAssociationSemantics.set(root, "email", email, String.class);
      if (log.isDebugEnabled()) {
        log.debug("Root email set to '" + email + "'");
      }
    }
    if (jabber != null && jabber.length() > 0 && isJabberAccountNameEmpty(PrimitiveAssociationSemantics.get(root, "jabberAccountName", String.class, null))) {
      PrimitiveAssociationSemantics.set(root, "jabberAccountName", jabber, String.class);
      if (log.isDebugEnabled()) {
        log.debug("Root jabber set to '" + jabber + "'");
      }
    }
  }
  public void restoreRoot(String login, String password) {
    // Prefers the cached root; only when nothing is cached is a user looked up by the given login.
    Entity root = this.root;
    if (EntityOperations.equals(root, null)) {
      root = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "User", new PropertyEqual("login", login)));
    }
    boolean shouldCreateRoot = EntityOperations.equals(root, null);
    // A missing, banned or reporter-flagged root triggers banExtraUsers before root is made
    // active, so the free slot it leaves is there for root; short-circuiting keeps a missing root
    // from being dereferenced.
    if (shouldCreateRoot || ((UserImpl)DnqUtils.getPersistentClassInstance(root, "User")).isBanned(root) || PrimitiveAssociationSemantics.get(root, "reporter", Boolean.class, null)) {
      this.banExtraUsers();
      // Flushes the bans before root is created or unbanned.
      DnqUtils.getCurrentTransientSession().flush();
    }
    if (shouldCreateRoot) {
      // A newly created root uses the login as its full name.
      root = UserImpl.constructor(login);
      PrimitiveAssociationSemantics.set(root, "fullName", login, String.class);
    }
    // Caches root so getRoot returns it without another lookup, even if the login is not "root".
    this.root = root;
    // Resets the password, unbans, and regrants admin permissions on every call, for an existing
    // root as well as a new one.
    PrimitiveAssociationSemantics.setHashed(root, "password", password);
    ((UserImpl)DnqUtils.getPersistentClassInstance(root, "User")).setBanned(false, root);
    ((InternalPermissionManager)ServiceLocator.getBean("internalPermissionsManager")).grantPermissionsToUser(((UserService)ServiceLocator.getBean("userService")).getAdminPermissionGroup(), root, ((UserService)ServiceLocator.getBean("userService")).getAdminDefaultPermissions(), QueryOperations.<Entity>empty("Project"));
  }
  /**
   * True for null or an empty string; whitespace counts as non-empty.
   */
  public static boolean isJbaUserNameEmpty(String str) {
    return str == null || str.length() == 0;
  }
  public static boolean isEmailEmpty(String str) {
    return str == null || str.length() == 0;
  }
  public static boolean isJabberAccountNameEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
