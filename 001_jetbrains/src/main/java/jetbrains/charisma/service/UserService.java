/*
 * Sets up and queries the tracker's users and permission roles through the "security" bean, which
 * it looks up from ServiceLocator on every use. init builds a DefaultPermissionScheme from five
 * localized roles, each with the default permission set from its matching getter. It then adds the
 * guest user and two user groups, creates root and hands the scheme to the security
 * implementation. The other methods pass root and guest operations to that bean and look users up
 * by login, by email, or by login plus hashed password. For a found user they queue a JIRA
 * security import inside its own transaction when JIRA integration is enabled.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.admin.JiraSecurityImportUtil;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.persistence.security.DefaultPermissionScheme;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.PermissionAux;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.BaseSecurity;
import jetbrains.charisma.persistence.user.SecurityDelegate;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserService {
  public static final String ROOT_LOGIN = "root";
  public static final String GUEST_LOGIN = "guest";
  /**
   * Holds both reserved logins together; root and guest are the accounts this class creates or
   * registers under these fixed logins.
   */
  public static final String[] HOLLY_COWS = {ROOT_LOGIN, GUEST_LOGIN};

  public UserService() {
  }

  /**
   * Roles are registered before the users and groups that name them. The guest and the groups
   * refer to a role only by the localized name from the same getter, so changing a role getter
   * changes both places.
   */
  public void init() {
    DefaultPermissionScheme dps = new DefaultPermissionScheme();
    // add default project roles
    dps.addPermissionGroup(getObserverPermissionGroup(), getObserverPermissionGroupDescription(), getObserverDefaultPermissions());
    dps.addPermissionGroup(getReporterPermissionGroup(), getReporterPermissionGroupDescription(), getReporterDefaultPermissions());
    dps.addPermissionGroup(getDeveloperPermissionGroup(), getDeveloperPermissionGroupDescription(), getDeveloperDefaultPermissions());
    dps.addPermissionGroup(getProjectAdminPermissionGroup(), getProjectAdminPermissionGroupDescription(), getProjectAdminDefaultPermissions());
    dps.addPermissionGroup(getAdminPermissionGroup(), getAdminPermissionGroupDescription(), getAdminDefaultPermissions());
    // guest
    dps.addUser(GUEST_LOGIN, GUEST_LOGIN,
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("yoturack.uses.guest.name"), getObserverPermissionGroup(), false);
    // reporters
    dps.addUserGroup(trimToNull(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.group.new_users_name")), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.group.new_users_description"), getReporterPermissionGroup(), true);
    // Gets the reporter role like the new-users group above, but with false instead of true as the
    // last flag. Only the new-users name goes through trimToNull.
    dps.addUserGroup(getReporterUserGroup(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.group.reporters_description"), getReporterPermissionGroup(), false);
    // observers
    dps.setAllUsersGroupPermissionGroup(getObserverPermissionGroup());
    // main part
    if (((Security) ServiceLocator.getBean("security")) instanceof SecurityDelegate) {
      // a delegate bean gets a local security implementation to set up root and the scheme
      MySecurityImpl security = new MySecurityImpl();
      // MySecurityImpl overrides neither createRoot nor initPermissionScheme, so these two calls
      // run the inherited BaseSecurity code, with root created before the scheme is applied.
      security.createRoot(ROOT_LOGIN, ROOT_LOGIN, ROOT_LOGIN);
      security.initPermissionScheme(dps);
    } else {
      ((Security) ServiceLocator.getBean("security")).createRoot(ROOT_LOGIN, ROOT_LOGIN, ROOT_LOGIN);
      ((Security) ServiceLocator.getBean("security")).initPermissionScheme(dps);
    }
  }

  public String getObserverPermissionGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.observer");
  }

  public String getReporterUserGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.group.reporters_name");
  }

  public String getObserverPermissionGroupDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.observer.description");
  }

  public Iterable<Permission> getObserverDefaultPermissions() {
    // Two permissions only: observers may read issues and comments and nothing else.
    return SetSequence.fromSetAndArray(new HashSet<Permission>(), Permission.READ_ISSUE, Permission.READ_COMMENT);
  }

  public String getReporterPermissionGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter");
  }

  public String getReporterPermissionGroupDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter.description");
  }

  public Iterable<Permission> getReporterDefaultPermissions() {
    // Ten fixed permissions. Reporters can create, link and attach to issues and manage comments
    // and their own profile, but get no issue update or delete permissions here.
    return SetSequence.fromSetAndArray(new HashSet<Permission>(), Permission.READ_ISSUE, Permission.CREATE_ISSUE, Permission.LINK_ISSUE, Permission.CREATE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.READ_PROFILE, Permission.UPDATE_PROFILE);
  }

  public String getDeveloperPermissionGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer");
  }

  public String getDeveloperPermissionGroupDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer.description");
  }

  public Iterable<Permission> getDeveloperDefaultPermissions() {
    Set<Permission> result = SetSequence.fromSetAndArray(new HashSet<Permission>(), Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER, Permission.READ_PROFILE, Permission.UPDATE_PROFILE, Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.READ_USERGROUP);
    // For every operation the permissionAux bean reports as possible on "Issue", adds the
    // permission that findPermission maps it to. The set absorbs any entry already listed, so the
    // developer role ends with these 16 plus the issue permissions.
    SetSequence.fromSet(result).addSequence(Sequence.fromIterable(((PermissionAux) ServiceLocator.getBean("permissionAux")).getPossibleOperations("Issue")).select(new ISelector<Operation, Permission>() {
      public Permission select(Operation op) {
        return ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission("Issue", op);
      }
    }));
    return result;
  }

  public String getProjectAdminPermissionGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin");
  }

  public String getProjectAdminPermissionGroupDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin.description");
  }

  public Iterable<Permission> getProjectAdminDefaultPermissions() {
    // Holds the same 16 entries as the developer set plus seven more: not-own work items, comments
    // and profiles, and reading and updating projects. The issue operations are then merged in the
    // same way as for developers.
    Set<Permission> result = SetSequence.fromSetAndArray(new HashSet<Permission>(), Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER, Permission.READ_PROFILE, Permission.UPDATE_PROFILE, Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.UPDATE_NOT_OWN_WORK_ITEM, Permission.READ_USERGROUP, Permission.READ_PROJECT, Permission.UPDATE_PROJECT, Permission.UPDATE_NOT_OWN_COMMENT, Permission.DELETE_NOT_OWN_COMMENT, Permission.READ_NOT_OWN_PROFILE, Permission.UPDATE_NOT_OWN_PROFILE);
    SetSequence.fromSet(result).addSequence(Sequence.fromIterable(((PermissionAux) ServiceLocator.getBean("permissionAux")).getPossibleOperations("Issue")).select(new ISelector<Operation, Permission>() {
      public Permission select(Operation op) {
        return ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission("Issue", op);
      }
    }));
    return result;
  }

  public String getAdminPermissionGroup() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin");
  }

  public String getAdminPermissionGroupDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin.description");
  }

  public Iterable<Permission> getAdminDefaultPermissions() {
    Set<Permission> result = SetSequence.fromSet(new HashSet<Permission>());
    // Copies every Permission constant, so the admin role holds the whole enum and picks up any
    // constant added to it later.
    SetSequence.fromSet(result).addSequence(Sequence.fromIterable(Sequence.fromArray(Permission.values())));
    return result;
  }

  public void updateRootCredentials(String email, String jabber) {
    ((Security) ServiceLocator.getBean("security")).updateRootCredentials(email, jabber);
  }

  /**
   * The login is fixed to root; only the password comes from the caller.
   */
  public void restoreRoot(String password) {
    ((Security) ServiceLocator.getBean("security")).restoreRoot(ROOT_LOGIN, password);
  }

  public void banExtraUsers() {
    ((Security) ServiceLocator.getBean("security")).banExtraUsers();
  }

  public Entity checkGuest() {
    // Unlike getGuest, queries the User entities directly for the login "guest" instead of asking
    // the security bean, and returns the first match.
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", GUEST_LOGIN)));
  }

  public Entity getGuest() {
    return ((Security) ServiceLocator.getBean("security")).getGuest();
  }

  public boolean isGuest(final Entity user) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    // The null check above keeps a null user from ever counting as the guest, whatever getGuest
    // returns.
    return EntityOperations.equals(user, getGuest());
  }

  public Entity getRoot() {
    return ((Security) ServiceLocator.getBean("security")).getRoot();
  }

  /**
   * The root user, created with the default credentials when there is none yet.
   */
  public Entity createRootIfNotExists() {
    Entity root = getRoot();
    if (EntityOperations.equals(root, null)) {
      ((Security) ServiceLocator.getBean("security")).createRoot(ROOT_LOGIN, ROOT_LOGIN, ROOT_LOGIN);
      // Reads root back after creating it, so the caller receives the new entity rather than the
      // empty result of the first lookup.
      root = getRoot();
    }
    return root;
  }

  public boolean isRoot(final Entity user) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    // As in isGuest, a null user is never treated as root, even when getRoot yields nothing.
    return EntityOperations.equals(user, getRoot());
  }

  public void setGuestBanned(boolean banned) {
    ((Security) ServiceLocator.getBean("security")).setGuestBanned(banned);
  }

  public Entity loginUserUsingCookies(String login, String hashedPassword) {
    // The guest login is accepted before any password check, so a cookie naming guest yields the
    // guest entity even with an empty or wrong hash.
    if (nullSafeEquals(login, GUEST_LOGIN)) {
      return getGuest();
    }
    // A null login falls through nullSafeEquals to this check and gets null, as does an empty
    // login or an empty hash.
    if (login == null || login.length() == 0 || hashedPassword == null || hashedPassword.length() == 0) {
      return null;
    }
    // Compares the stored password property with the hash exactly as given; no hashing happens
    // here.
    Entity u = QueryOperations.getFirst(QueryOperations.query(null, "User", new And(new PropertyEqual("login", login), new PropertyEqual("password", hashedPassword))));
    // A banned user is refused with null. A missing user passes on as null, and
    // asyncSecurityImport skips null, so the method returns null for it too.
    if (!EntityOperations.equals(u, null) && ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isBanned(u)) {
      return null;
    }
    asyncSecurityImport(u);
    return u;
  }

  /**
   * Static, so it needs no service instance; returns the first User whose login equals the
   * argument exactly.
   */
  public static Entity findUser(String login) {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public static Iterable<Entity> findUserByLoginOrEMail(String loginOrEMail) {
    // Login wins: if some user has this login, only that user is returned, even when others use
    // the value as email. Otherwise every user with that email is returned, which may be none or
    // several.
    Entity user = findUser(loginOrEMail);
    if (EntityOperations.equals(user, null)) {
      return QueryOperations.query(null, "User", new PropertyEqual("email", loginOrEMail));
    }
    return QueryOperations.singleton(user);
  }

  public static void asyncSecurityImport(final Entity u) {
    // Runs the import only for a non-null user and only when the enabled property of the
    // jiraIntegrationSettings entity is true. That Boolean value is unboxed for the test.
    if (!EntityOperations.equals(u, null) && (Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("jiraIntegrationSettings")), "enabled", Boolean.class, null)) {
      ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).queue(new Job() {
        protected void execute() throws Throwable {
          // The queued job opens its own transaction with _Txn.run around the import. The user
          // entity is captured from the caller and used inside that new transaction.
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              JiraSecurityImportUtil.importJiraSecurity(u);
            }
          });
        }
      });
    }
  }

  public static String trimToNull(String value) {
    // Trims surrounding whitespace and keeps null as null; for example "  a b " becomes "a b".
    return value == null ? null : value.trim();
  }

  // null-safe equals
  private static boolean nullSafeEquals(Object o1, Object o2) {
    // Two nulls are equal and a null never equals a non-null, so nullSafeEquals(null, "guest") is
    // false.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }


  /**
   * Local security used only by init when the bean is a SecurityDelegate, and init calls only
   * createRoot and initPermissionScheme on it. Every override here returns null or false, does
   * nothing, or throws.
   */
  private class MySecurityImpl extends BaseSecurity {

    public void invalidate() {
    }

    public void checkValid() {
    }

    public List<Entity> getProjects(Entity user, Permission role, boolean includeArchived) {
      return null;
    }

    public Set<Permission> getPermissions(Entity user, boolean mergeWithDefaultGroup) {
      return null;
    }

    public boolean hasPermission(Entity user, Permission role) {
      return false;
    }

    public boolean hasPermission(Entity user, Permission role, Entity projectUserSees) {
      return false;
    }

    @Override
    public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean forAssignedFields, boolean noCheckNeeded) {
      // The custom-field lookups, like getUserGroups, throw instead of returning a value, so any
      // path that reaches them through this instance fails at once.
      throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity project, boolean forAssignedFields, boolean noCheckNeeded) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean forAssignedFields, boolean noCheckNeeded, Entity prototypeCF) {
      throw new UnsupportedOperationException();
    }

    public boolean hasRole(Entity user, String roleName) {
      return false;
    }

    public Iterable<Entity> getUserGroups(Entity userEntity) {
      throw new UnsupportedOperationException();
    }

    public void updateRootCredentials(String email, String jabber) {
    }

    public void restoreRoot(String login, String password) {
    }

    public Entity getGuest() {
      return null;
    }

    public void setGuestBanned(boolean banned) {
    }

    public void banExtraUsers() {
    }

    public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
      return null;
    }

    public Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean skipGroupPermsForAdmins) {
      return null;
    }

    public void removeUserFromAllGroups(Entity userEntity) {
    }

    public void addUserToUserGroup(Entity user, Entity userGroup) {
    }

    public void removeUserFromUserGroup(Entity user, Entity userGroup) {
    }

  }
}
