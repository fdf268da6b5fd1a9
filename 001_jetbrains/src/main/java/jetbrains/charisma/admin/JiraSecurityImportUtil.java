/*
 * Imports access rules and group memberships from the remote tracker into local security entities.
 * importProjectSecurity walks a project's permission scheme and acts only on group entries. For
 * the assignable-user permission it fills the group and makes it an assignee group of the matching
 * local project; for other permissions, when roles are requested, it finds or creates a
 * per-project role for the group and attaches converted permissions. The login path first checks
 * the user's credentials against the server, then uses a client built from the stored settings to
 * find or create the local user and add it to local groups whose names match its remote groups.
 * Local projects are matched by short name to the remote key, and groups are matched by name.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteEntity;
import jetbrains.charisma.jira.client.soap.RemoteGroup;
import jetbrains.charisma.jira.client.soap.RemotePermission;
import jetbrains.charisma.jira.client.soap.RemotePermissionMapping;
import jetbrains.charisma.jira.client.soap.RemotePermissionScheme;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteProjectRole;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraSecurityImportUtil {
  protected static Log log = LogFactory.getLog(JiraSecurityImportUtil.class);

  /**
   * Only RemoteGroup entries cause changes; users, project roles and null entries fall through
   * without action. Exceptions from the client or from findProject propagate and stop the loop,
   * and each group processed before that point has already been flushed by createUserGroupAndRole.
   */
  public static void importProjectSecurity(RemoteProject project, boolean importRoles, JiraSoapClient client) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Import project security");
    }
    RemotePermissionScheme ps = project.getPermissionScheme();
    for (RemotePermissionMapping pm : ps.getPermissionMappings()) {
      if (log.isInfoEnabled()) {
        log.info("Process permission [" + pm.getPermission().getName() + "]");
      }
      for (RemoteEntity e : pm.getRemoteEntities()) {
        if (e instanceof RemoteGroup) {
          createUserGroupAndRole(project, pm.getPermission(), (RemoteGroup)e, importRoles, client);
        } else if (e instanceof RemoteUser) {
          // users are skipped
        } else if (e instanceof RemoteProjectRole) {
          // project roles are skipped
        } else if (e == null) {
          // entities without a value are skipped
        }
      }
    }
  }

  /**
   * The assignable-user branch runs whatever importRoles says: it finds or creates the local
   * group, fills it with the remote members and adds it as an assignee group of the local project.
   * Any other permission changes nothing unless importRoles is true. The session is flushed at the
   * end of both branches, even when nothing was changed.
   */
  private static void createUserGroupAndRole(RemoteProject project, RemotePermission permission, RemoteGroup group, boolean importRoles, JiraSoapClient client) throws Exception {
    if ("Assignable User".equals(permission.getName())) {
      // Assignable User permission is mapped to an assignee group of the project
      Entity ug = findOrCreateUserGroup(group);
      if (log.isDebugEnabled()) {
        log.debug("Add assignee group [" + (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + "] for project [" + project.getName() + "]");
      }
      updateUserGroup(ug, client);
      IssueAssigneeService.addAssigneeGroup(findProject(project), ug);
    } else {
      if (importRoles) {
        // create roles for all security scheme
        Entity ug = findOrCreateUserGroup(group);
        // Looks for a user-role of this group whose role has the derived name. When it exists, it
        // is reused, so several permissions imported for the same group and project add up on one
        // role instead of producing one role per permission.
        Wrappers._T<Entity> ur = new Wrappers._T<Entity>((Entity) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(ug, "groupRoles"), "UserRole", new LinksEqualDecorator("role", new PropertyEqual("name", getRoleName(project, group)), "Role"))));
        if (EntityOperations.equals((Entity) ur.value, null)) {
          String newRoleName = getRoleName(project, group);
          // An existing Role with the same name is shared; a new Role is created only when no Role
          // has that name.
          Entity r = (Entity) QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", newRoleName)));
          if (EntityOperations.equals(r, null)) {
            r = RoleImpl.constructor(newRoleName);
          }
          ur.value = UserRoleImpl.createRoleForGroup(ug, r);
          // Only a newly created user-role is bound to the local project; a reused one keeps the
          // projects it already has.
          DirectedAssociationSemantics.createToMany((Entity) ur.value, "projects", findProject(project));
        }
        // Permission names that are not mapped give an empty sequence, so the role is still
        // created but gains no permissions.
        Iterable<Permission> perms = convertRemotePermission(permission);
        if (log.isDebugEnabled()) {
          log.debug("Add permissions to role [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) ur.value, "role"), "name", String.class, "<no role>") + "]");
        }
        // This visitor only logs the converted permissions.
        Sequence.fromIterable(perms).visitAll(new IVisitor<Permission>() {
          @Override
          public void visit(Permission it) {
            if (log.isDebugEnabled()) {
              log.debug("[" + it.getVisibleName() + "]");
            }
          }
        });
        // Add deprecated permissions too
        Sequence.fromIterable(RoleImpl.toDeprecated(perms)).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(Entity entity) {
            // Only the entities returned by RoleImpl.toDeprecated are stored, and they go on the
            // Role behind the user-role, so every user-role that points at that Role sees them.
            DirectedAssociationSemantics.createToMany(AssociationSemantics.<Entity>getToOne((Entity) ur.value, "role"), "permissions", entity);
          }
        });
      }
    }
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * A remote group with no name maps to the local all-users group. Otherwise a local group is
   * looked up by exact name, and if none matches, a new local group with the remote name is
   * created.
   */
  private static Entity findOrCreateUserGroup(RemoteGroup group) {
    Entity ug;
    if (group.getName() == null) {
      ug = UserGroupRootImpl.getAllUsersGroup();
    } else {
      ug = findUserGroup(group);
    }
    if (EntityOperations.equals(ug, null)) {
      ug = UserGroupImpl.constructor(group.getName());
    }
    return ug;
  }

  /**
   * Fills user group with all group users from jira
   *
   * @param ug     existing user group
   * @param client jira soap client connection
   * @throws Exception if any connection exception is occurred
   */
  private static void updateUserGroup(Entity ug, JiraSoapClient client) throws Exception {
    // The remote group is fetched by the local group's name, which falls back to the localized
    // all-users name when unset. Each remote member is found or created locally and added to the
    // group. A missing group or a null user list leaves the group unchanged.
    RemoteGroup remoteGroup = client.getGroup((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    if (remoteGroup != null && remoteGroup.getUsers() != null) {
      for (RemoteUser remoteUser : remoteGroup.getUsers()) {
        Entity u = JiraImportUtil.findOrCreateUser(remoteUser);
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(u, ug);
      }
    }
  }

  private static String getRoleName(RemoteProject p, RemoteGroup g) {
    // Role names are per project, e.g. group "developers" in a project with key "ABC" gives
    // "developers_ABC", and a group with no name gives "Anyone_ABC".
    return g.getName() == null ? "Anyone_" + p.getKey() : (g.getName() + "_" + p.getKey());
  }

  /**
   * Converts a JIRA permission to YouTrack permissions
   *
   * @param p RemotePermission: remote JIRA permission
   * @return YouTrack permissions, empty if the permission is not processed
   */
  private static Iterable<Permission> convertRemotePermission(RemotePermission p) {
    // Names are compared exactly and case-sensitively. Only the last two checks trim the name
    // first, so " Browse Projects" with a leading space falls to the default branch. Unknown names
    // are logged at info level and give an empty list. A null name throws NullPointerException at
    // the first comparison.
    if (p.getName().equals("Administer Projects")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.READ_PROJECT, Permission.UPDATE_PROJECT, Permission.DELETE_PROJECT);
    } else if (p.getName().equals("Browse Projects")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.READ_ISSUE);
    } else if (p.getName().equals("Create Issues")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.CREATE_ISSUE);
    } else if (p.getName().equals("Edit Issues")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.UPDATE_ISSUE, Permission.SHARE_WATCH_FOLDER);
    } else if (p.getName().equals("Assign Issues")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.PRIVATE_UPDATE_ISSUE);
    } else if (p.getName().equals("Add Comments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.CREATE_COMMENT);
    } else if (p.getName().equals("Edit All Comments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.UPDATE_NOT_OWN_COMMENT);
    } else if (p.getName().equals("Edit Own Comments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.UPDATE_COMMENT);
    } else if (p.getName().equals("Delete All Comments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.DELETE_NOT_OWN_COMMENT);
    } else if (p.getName().equals("Delete Own Comments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.DELETE_COMMENT);
    } else if (p.getName().equals("Delete Issues")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.DELETE_ISSUE);
    } else if (p.getName().equals("Link Issues")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.LINK_ISSUE);
    } else if (p.getName().equals("Create Attachments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.CREATE_ATTACHMENT_ISSUE);
    } else if (p.getName().equals("Delete All Attachments")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.DELETE_ATTACHMENT_ISSUE);
    } else if (p.getName().trim().equals("View Voters and Watchers")) {
      // a single JIRA permission covers both voters and watchers, so both permissions are granted
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.VIEW_WATCHERS, Permission.VIEW_VOTERS);
    } else if (p.getName().trim().equals("Manage Watcher List")) {
      return ListSequence.<Permission>fromListAndArray(new ArrayList<Permission>(), Permission.UPDATE_WATCHERS);
    } else {
      if (log.isInfoEnabled()) {
        log.info("Do not process permission " + p.getName());
      }
      return ListSequence.<Permission>fromList(new ArrayList<Permission>());
    }
  }

  private static Entity findProject(RemoteProject p) {
    // Takes the first Project whose shortName equals the remote key. When none is found, it throws
    // a ConstraintsValidationException whose localized message names the key, and the exception
    // propagates out of the import.
    Entity res = (Entity) QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", p.getKey())));
    if (EntityOperations.equals(res, null)) {
      throw ((EntityOperations.isRemoved(res) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraSecurityImportUtil.Can_t_find_project_with_key_{0}", new Object[]{p.getKey()}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JiraSecurityImportUtil.Can_t_find_project_with_key_{0}", new Object[]{p.getKey()}), (TransientEntity) res))));
    }
    return res;
  }

  /**
   * Logs the user in using JIRA, finds or creates the user and imports its group memberships.
   * Doesn't do anything if settings.enabled is false
   *
   * @param login    jira user name
   * @param password password (not hashed needed)
   * @return user, or null if login or import failed
   */
  public static Entity findUserAndImportSecuritySettings(String login, String password) {
    // The credentials are checked first, so a disabled integration or a rejected login returns
    // null before any local user is created or looked up.
    if (!(loginUserUsingJira(login, password))) {
      return null;
    }
    JiraSoapClient soapClient = null;
    try {
      // This second client uses the credentials stored in the settings, not the user's own, to
      // read the user's remote record and groups.
      soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraPassword", String.class, null));
      RemoteUser jiraUser = soapClient.getUser(login, true);
      Entity u = JiraImportUtil.findOrCreateUser(jiraUser, password);
      importJiraSecurity(u, jiraUser);
      DnqUtils.getCurrentTransientSession().flush();
      return u;
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("", e);
      }
      return null;
    } finally {
      try {
        if (soapClient != null) {
          soapClient.close();
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Imports group memberships of a user from jira
   *
   * @param u        - user
   */
  public static void importJiraSecurity(Entity u) {
    // Does nothing when integration is disabled. A user without a JiraUserData record is skipped,
    // and for a user with one, the remote lookup uses the login stored in the first matching
    // record rather than the local user name.
    if ((Boolean)PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "enabled", Boolean.class, null)) {

      JiraSoapClient soapClient = null;
      try {
        soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraPassword", String.class, null));
        Entity userData = (Entity) QueryOperations.getFirst(QueryOperations.query(null, "JiraUserData", new LinkEqual("user", u)));
        if (!EntityOperations.equals(userData, null)) {
          RemoteUser jiraUser = soapClient.getUser((String) PrimitiveAssociationSemantics.get(userData, "login", String.class, null), true);
          if (jiraUser != null) {
            importJiraSecurity(u, jiraUser);
          }
          DnqUtils.getCurrentTransientSession().flush();
        }
      } catch (Exception e) {
        // Errors are logged and not rethrown, so callers cannot tell an import failure from a user
        // with nothing to import.
        if (log.isErrorEnabled()) {
          log.error("", e);
        }
      } finally {
        try {
          if (soapClient != null) {
            soapClient.close();
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Only adds memberships: remote groups with no local group of the same name are ignored and not
   * created, and existing local memberships absent from the remote list are kept. The contains
   * check avoids adding the same membership twice.
   */
  private static void importJiraSecurity(Entity u, RemoteUser jiraUser) {
    for (RemoteGroup g : jiraUser.getGroups()) {
      Entity ug = findUserGroup(g);
      if (!EntityOperations.equals(ug, null) && !(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(u, "groups")).contains(ug))) {
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(u, ug);
      }
    }
  }

  private static Entity findUserGroup(RemoteGroup g) {
    // Returns the first local group whose name equals the remote name exactly, or null when none
    // matches.
    return ((Entity) QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", g.getName()))));
  }

  /**
   * @param login    user name
   * @param password not hashed user password
   * @return false if integration is disabled or jira doesn't accept the user name/password; true otherwise
   */
  private static boolean loginUserUsingJira(String login, String password) {
    // Success means only that constructing and closing a client with the user's login and password
    // threw nothing. An exception of any cause counts as a rejected login.
    if (((Boolean)PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "enabled", Boolean.class, null))) {
      try {
        JiraSoapClient soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jiraIntegrationSettings"), "jiraUrl", String.class, null), login, password);
        soapClient.close();
        return true;
      } catch (Exception e) {
        // authentication failed or something wrong
        return false;
      }
    }
    return false;
  }
}
