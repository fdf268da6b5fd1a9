/*
 * Imports JIRA security settings into local groups, roles and permissions. importProjectSecurity
 * walks a remote project's permission scheme and acts only on group entries. For the "Assignable
 * User" permission it pulls the group's members from JIRA and makes the group an assignee group of
 * the local project. For any other permission, when roles are imported, it binds the group to a
 * role named after group and project key, links the role to the project, and grants it the local
 * permissions mapped from the JIRA permission name. findUserAndImportSecuritySettings and
 * importJiraSecurity(Entity) instead add a local user to existing local groups that match the
 * user's JIRA groups. Writes are flushed with intermediateCommit, so a current transient session
 * must already exist.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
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
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserGroupRootImpl;
import jetbrains.charisma.persistent.UserRoleImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only static helpers; the logger is the only static state.
 */
public class JiraSecurityImportUtil {

    protected static Log log = LogFactory.getLog(JiraSecurityImportUtil.class);
    

    /**
     * The project must already exist locally with shortName equal to the JIRA key, or findProject
     * throws and aborts the whole import. Each group entry is handled and committed on its own, so
     * a failure part way through keeps the groups already processed.
     */
    public static void importProjectSecurity(RemoteProject project, boolean importRoles, JiraSoapClient client) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Import project security");
        }
        RemotePermissionScheme scheme = project.getPermissionScheme();
        for (RemotePermissionMapping mapping : scheme.getPermissionMappings()) {
            if (log.isInfoEnabled()) {
                log.info("Process permission [" + mapping.getPermission().getName() + "]");
            }
            // Only RemoteGroup entries do anything; user, project-role and null entries fall
            // through the empty branches and are skipped.
            for (RemoteEntity entity : mapping.getRemoteEntities()) {
                if (entity instanceof RemoteGroup) {
                    createUserGroupAndRole(project, mapping.getPermission(), (RemoteGroup) entity, importRoles, client);
                    continue;
                } else if (entity instanceof RemoteUser) {
                } else if (entity instanceof RemoteProjectRole) {
                } else if (entity == null) {
                }
            }
        }
    }

    /**
     * Example: group "developers" on project "ABC" under "Edit Issues" gets role "developers_ABC",
     * which is granted UPDATE_ISSUE and SHARE_WATCH_FOLDER. A group with a null name stands for
     * all users and gets role "Anyone_ABC".
     */
    private static void createUserGroupAndRole(final RemoteProject project, final RemotePermission permission, final RemoteGroup group, boolean importRoles, JiraSoapClient client) throws Exception {
        // "Assignable User" is handled even when importRoles is false, and it never creates a
        // role.
        if ("Assignable User".equals(permission.getName())) {
            final Entity ug = findOrCreateUserGroup(group);
            if (log.isDebugEnabled()) {
                log.debug("Add assignee group [" + (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users") + "] for project [" + project.getName() + "]");
            }
            // Members are synced from JIRA before the group is attached to the project, so its
            // assignees are already present locally.
            updateUserGroup(ug, client);
            ((ProjectImpl) DnqUtils.getPersistentClassInstance(findProject(project), "Project")).addAssigneeGroup(ug, findProject(project));
        } else {
            if (importRoles) {
                final Entity ug = findOrCreateUserGroup(group);
                // Looks among the group's existing UserRole links for one whose role has the
                // computed name. The value sits in a holder because the anonymous visitors below
                // need a final reference, and the code reassigns the value when it creates a role.
                final Wrappers._T<Entity> userRoleHolder = new Wrappers._T<Entity>(QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(ug, "groupRoles")), "UserRole", new QueryTree.LinksEqualDecorator("role", new QueryTree.PropertyEqual("name", getRoleName(project, group)), "Role"))));
                if (EntityOperations.equals(userRoleHolder.value, null)) {
                    String newRoleName = getRoleName(project, group);
                    // An existing Role with the same name is reused, and a new one is built only
                    // if none exists. Because the name includes the group name and project key,
                    // one role exists per group and project pair.
                    Entity role = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Role", new QueryTree.PropertyEqual("name", newRoleName)));
                    if (EntityOperations.equals(role, null)) {
                        role = RoleImpl.constructor(newRoleName, null);
                    }
                    // Only a newly created UserRole is linked to the project. An existing UserRole
                    // keeps whatever project links it already has.
                    userRoleHolder.value = UserRoleImpl.createRoleForGroup(ug, role);
                    DirectedAssociationSemantics.createToMany(userRoleHolder.value, "projects", findProject(project));
                }
                // If the permission name is not recognised, this list is empty and the role gains
                // no permissions.
                Iterable<Entity> perms = convertRemotePermission(permission);
                if (log.isDebugEnabled()) {
                    log.debug("Add permissions to role [" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userRoleHolder.value, "role"), "name", String.class, "<no role>") + "]");
                }
                Sequence.fromIterable(perms).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        if (log.isDebugEnabled()) {
                            log.debug("[" + ((PermissionImpl) DnqUtils.getPersistentClassInstance(it, "Permission")).getVisibleName(it) + "]");
                        }
                    }
                });
                // Permissions are attached to the Role entity, not to the UserRole, so every
                // UserRole that points at this role shares them.
                Sequence.fromIterable(perms).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity perm) {
                        DirectedAssociationSemantics.createToMany(AssociationSemantics.getToOne(userRoleHolder.value, "role"), "permissions", perm);
                    }
                });
            }
        }
        // The commit runs for every group entry, including the case where importRoles is false and
        // nothing was changed.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

    }

    /**
     * A null group name maps to the all-users root group. Otherwise a local group with that name
     * is looked up, and a new group is created under that name only when the lookup finds nothing.
     */
    private static Entity findOrCreateUserGroup(final RemoteGroup group) {
        Entity ug;
        if (group.getName() == null) {
            // all users
            ug = UserGroupRootImpl.getAllUsersGroup();
        } else {
            ug = findUserGroup(group);
        }
        if (EntityOperations.equals(ug, null)) {
            ug = UserGroupImpl.constructor(group.getName(), null);
        }
        return ug;
    }

    /**
     * The group is fetched from JIRA under its local name, or "All Users" if the name is unset.
     * Each JIRA member is found or created locally and then added to the group. A missing group or
     * a null member list adds nobody.
     */
    private static void updateUserGroup(final Entity ug, JiraSoapClient client) throws Exception {
        RemoteGroup remoteGroup = client.getGroup((String) PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"));
        if (remoteGroup != null && remoteGroup.getUsers() != null) {
            for (RemoteUser remoteUser : remoteGroup.getUsers()) {
                Entity user = JiraImportUtil.findOrCreateUser(remoteUser);
                UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", ug);
            }
        }
    }

    /**
     * Example: group "qa" on project key "WEB" gives "qa_WEB"; a null group name gives
     * "Anyone_WEB".
     */
    private static String getRoleName(RemoteProject p, RemoteGroup g) {
        return (g.getName() == null ? "Anyone_" : g.getName() + "_") + p.getKey();
    }

    /**
     * Maps a JIRA permission name to local permission constants, returning a new list on each
     * call. The first fourteen names must match exactly, while the last two are compared after
     * trimming. For example, "Administer Projects" yields READ_PROJECT, UPDATE_PROJECT and
     * DELETE_PROJECT, and an unknown name is logged at info level and yields an empty list.
     */
    private static Iterable<Entity> convertRemotePermission(RemotePermission permission) {
        if (permission.getName().equals("Administer Projects")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.READ_PROJECT, PermissionImpl.UPDATE_PROJECT, PermissionImpl.DELETE_PROJECT);
        } else if (permission.getName().equals("Browse Projects")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.READ_ISSUE);
        } else if (permission.getName().equals("Create Issues")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.CREATE_ISSUE);
        } else if (permission.getName().equals("Edit Issues")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.UPDATE_ISSUE, PermissionImpl.SHARE_WATCH_FOLDER);
        } else if (permission.getName().equals("Assign Issues")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.PRIVATE_UPDATE_ISSUE);
        } else if (permission.getName().equals("Add Comments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.CREATE_COMMENT);
        } else if (permission.getName().equals("Edit All Comments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.UPDATE_NOT_OWN_COMMENT);
        } else if (permission.getName().equals("Edit Own Comments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.UPDATE_COMMENT);
        } else if (permission.getName().equals("Delete All Comments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.DELETE_NOT_OWN_COMMENT);
        } else if (permission.getName().equals("Delete Own Comments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.DELETE_COMMENT);
        } else if (permission.getName().equals("Delete Issues")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.DELETE_ISSUE);
        } else if (permission.getName().equals("Link Issues")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.LINK_ISSUE);
        } else if (permission.getName().equals("Create Attachments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.UPDATE_ATTACHMENT_ISSUE);
        } else if (permission.getName().equals("Delete All Attachments")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.DELETE_ATTACHMENT_ISSUE);
        } else if (permission.getName().trim().equals("View Voters and Watchers")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.VIEW_WATCHERS, PermissionImpl.VIEW_VOTERS);
        } else if (permission.getName().trim().equals("Manage Watcher List")) {
            return ListSequence.fromListAndArray(new ArrayList<Entity>(), PermissionImpl.UPDATE_WATCHERS);
        }
        if (log.isInfoEnabled()) {
            log.info("Do not process permission " + permission.getName());
        }
        return ListSequence.fromList(new ArrayList<Entity>());
    }

    /**
     * Matches the JIRA project key against the local project's shortName. A miss raises a
     * ConstraintsValidationException wrapping a user-facing message instead of returning null.
     */
    private static Entity findProject(RemoteProject p) {
        Entity res = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyEqual("shortName", p.getKey())));
        if (EntityOperations.equals(res, null)) {
            throw new ConstraintsValidationException(new UserConstraintValidationException("Can't find project with key " + p.getKey()));
        }
        return res;
    }

    /**
     * First checks the password by opening a JIRA connection with the user's own credentials. Then
     * it uses the configured integration login to fetch that user, finds or creates the local user
     * with the given password, and syncs group membership. It returns null if the login fails or
     * if any step throws; the error is logged.
     */
    public static Entity findUserAndImportSecuritySettings(String login, String notHashedPassword) {
        if (!loginUserUsingJira(login, notHashedPassword)) {
            return null;
        }
        JiraSoapClient soapClient = null;
        try {
            soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraPassword", String.class, null));
            RemoteUser jiraUser = soapClient.getUser(login, true);
            Entity user = JiraImportUtil.findOrCreateUser(jiraUser, notHashedPassword);
            importJiraSecurity(user, jiraUser);

            // Flushes the new user and its group links before the user is returned.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
            return user;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("", e);
            }
        } finally {
            try {
                soapClient.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Needs a JiraUserData record linked to the user to learn the JIRA login. Without one, or when
     * JIRA returns no user, nothing changes. Errors are logged and swallowed.
     */
    public static void importJiraSecurity(Entity u) {
        // adds the user to the local groups matching the user's JIRA groups
        final Boolean jiraEnabled = (Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "enabled", Boolean.class, null);
        if (jiraEnabled) {
            JiraSoapClient soapClient = null;
            try {
                soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraLogin", String.class, null), (String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraPassword", String.class, null));

                Entity userData = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "JiraUserData", new QueryTree.LinkEqual("user", u)));
                if (!EntityOperations.equals(userData, null)) {
                    RemoteUser jiraUser = soapClient.getUser((String) PrimitiveAssociationSemantics.get(userData, "login", String.class, null), true);
                    if (jiraUser != null) {
                        importJiraSecurity(u, jiraUser);
                    }
                    DnqUtils.getCurrentTransientSession().intermediateCommit();
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("", e);
                }
            } finally {
                try {
                    soapClient.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only groups that already exist locally are joined; none are created here. Groups the user
     * already belongs to are skipped, so running this again adds no duplicate links.
     */
    private static void importJiraSecurity(final Entity u, final RemoteUser jiraUser) {
        for (RemoteGroup group : jiraUser.getGroups()) {
            Entity ug = findUserGroup(group);
            if (!EntityOperations.equals(ug, null) && !Sequence.fromIterable(new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(u, "groups"))).contains(ug)) {
                UndirectedAssociationSemantics.createManyToMany(u, "groups", "users", ug);
            }
        }
    }

    /**
     * Returns the first local UserGroup whose name equals the remote group's name, or null when
     * there is none.
     */
    private static Entity findUserGroup(RemoteGroup g) {
        return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("name", g.getName())));

    }

    /**
     * Counts a login as successful when a JIRA client can be built with the given credentials.
     * That client is closed at once. Any exception, or disabled integration, gives false.
     */
    private static boolean loginUserUsingJira(String login, String password) {
        final Boolean jiraEnabled = (Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "enabled", Boolean.class, null);
        if (jiraEnabled) {
            try {
                JiraSoapClient soapClient = new JiraSoapClient((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstance(), "jiraUrl", String.class, null), login, password);
                soapClient.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }


}
