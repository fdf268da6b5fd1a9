package jetbrains.charisma.persistence.security;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.StoredIssues;
import jetbrains.charisma.smartadmin.rest.AdminGroupResource;
import jetbrains.charisma.smartadmin.rest.AdminPermissionResource;
import jetbrains.charisma.smartadmin.rest.AdminRoleResource;
import jetbrains.charisma.smartadmin.rest.ProjectRef;
import jetbrains.charisma.smartadmin.rest.UserRole;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles made and granted as administrators do it, and the permission checks
 * that follow. Users are imported (banned: no seat without a licence): "admin" holds every
 * permission in all projects; "lead" may edit roles and groups but deletes issues in Alpha only
 * (every user reads issues everywhere through the default groups); bob is a member of the group
 * Team.
 */
public class RolesTest {
  private static final Permission[] LEAD = {Permission.READ_ROLE, Permission.CREATE_ROLE, Permission.UPDATE_ROLE, Permission.DELETE_ROLE, Permission.READ_USERGROUP, Permission.UPDATE_USERGROUP};

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // the start step after the licence check that keeps users' permissions current
    ((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener")).start();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String name : new String[]{"Alpha", "Beta"}) {
          Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
          PrimitiveAssociationSemantics.set(project, "name", name, String.class);
          PrimitiveAssociationSemantics.set(project, "shortName", name.substring(0, 2).toUpperCase(), String.class);
        }
        grant(UserImpl.constructor("admin", true), "Everything", Permission.values(), null);
        Entity lead = UserImpl.constructor("lead", true);
        grant(lead, "Lead", LEAD, null);
        grant(lead, "Alpha cleaner", new Permission[]{Permission.DELETE_ISSUE}, ProjectImpl.findProject("AL"));
        Entity team = UserGroupImpl.constructor("Team");
        // a full user's role: the roles of a reporters' group with members change only with free
        // seats, which no licence gives
        Entity member = DnqUtils.getCurrentTransientSession().newEntity("Role");
        PrimitiveAssociationSemantics.set(member, "name", "Member", String.class);
        DirectedAssociationSemantics.createToMany(member, "permissions", RoleImpl.toDeprecated(Permission.READ_USER));
        UserRoleImpl.createRoleForGroup(team, member);
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(UserImpl.constructor("bob", true), team);
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /** A raw role with the permissions, held by the user in the project (or in all). */
  private static void grant(Entity user, String name, Permission[] permissions, Entity project) {
    Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
    PrimitiveAssociationSemantics.set(role, "name", name, String.class);
    for (Permission p : permissions) {
      if (RoleImpl.toDeprecated(p) != null) {
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(p));
      }
    }
    Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
    DirectedAssociationSemantics.setToOne(userRole, "role", role);
    if (project != null) {
      DirectedAssociationSemantics.createToMany(userRole, "projects", project);
    }
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
  }

  /** Runs the change in a transaction as the signed-in user. */
  private static void as(final String login, final _FunctionTypes._void_P0_E0 change) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser(login);
      }
    }));
    try {
      _Txn.run(change);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  private static Security security() {
    return (Security) ServiceLocator.getBean("security");
  }

  /**
   * A role is created, given permissions and granted to a group in one project through
   * the REST API; the group's members then hold its permissions in that project only. A taken
   * name is refused on create and on rename.
   */
  @Test
  public void roleGrantedToAGroupInAProjectGivesItsPermissionsThere() {
    as("admin", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the permissions a role may be given, by name with their description
        for (jetbrains.charisma.smartadmin.rest.Permission permission : new AdminPermissionResource().get()) {
          if (permission.getName().equals("UPDATE_ISSUE")) {
            Assert.assertEquals(Permission.UPDATE_ISSUE.getHumanizedName(), permission.getDescription());
            Assert.assertFalse(permission.getDescription(), permission.getDescription().startsWith("youtrack.permission"));
          }
        }
        new AdminRoleResource().put_Role("Coder", "writes code");
        new AdminRoleResource().post_RolePermissionPermission("Coder", "UPDATE_ISSUE");
        new AdminRoleResource().post_RolePermissionPermission("Coder", "READ_USER");
        new AdminRoleResource().delete_RolePermissionPermission("Coder", "READ_USER");
        try {
          new AdminRoleResource().put_Role("Lead", null);
          Assert.fail();
        } catch (RESTAlreadyExistsException expected) {
        }
        try {
          new AdminRoleResource().post_Role("Coder", "Lead", null);
          Assert.fail();
        } catch (RESTAlreadyExistsException expected) {
        }
        new AdminGroupResource().put_GroupRoleRole("Team", "Coder", new UserRole("Coder", Collections.singletonMap("AL", "Alpha")));
      }
    });
    as("admin", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity role = RoleImpl.findOrCreate("Coder", "name");
        Assert.assertEquals(Arrays.asList(Permission.UPDATE_ISSUE), new ArrayList<Permission>((java.util.Collection<Permission>) RoleImpl.fromDeprecated(AssociationSemantics.<Entity>getToMany(role, "permissions"))));
        Entity bob = UserImpl.findUser("bob");
        Assert.assertTrue(security().hasPermission(bob, Permission.UPDATE_ISSUE));
        Assert.assertTrue(security().hasPermission(bob, Permission.UPDATE_ISSUE, ProjectImpl.findProject("AL")));
        Assert.assertFalse(security().hasPermission(bob, Permission.UPDATE_ISSUE, ProjectImpl.findProject("BE")));
        Assert.assertTrue(security().hasRole(bob, "Coder"));
        List<ProjectRef> projects = new AdminGroupResource().get_GroupRoleRole("Team", "Coder").getProjectRef();
        Assert.assertEquals(1, projects.size());
        Assert.assertEquals("AL", projects.get(0).getId());
        // revoked: the permission goes with it
        new AdminGroupResource().delete_GroupRoleRole("Team", "Coder");
      }
    });
    as("admin", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(security().hasPermission(UserImpl.findUser("bob"), Permission.UPDATE_ISSUE));
      }
    });
  }

  /**
   * No one gives, takes or deletes more than they hold: a permission the user lacks cannot be
   * added to or removed from a role, a role holding one cannot be deleted, and a role cannot be
   * granted beyond the projects where the user holds its permissions.
   */
  @Test
  public void permissionsTheUserLacksAreRefused() {
    as("lead", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity reader = RoleImpl.constructor("Issue reader");
        RoleImpl roles = (RoleImpl) DnqUtils.getPersistentClassInstance(reader, "Role");
        roles.addPermission(Permission.DELETE_ISSUE, reader);
        assertRefused("You cannot manipulate permission that you don t have yourself", new Runnable() {
          public void run() {
            new AdminRoleResource().post_RolePermissionPermission("Issue reader", "ADMIN_APP");
          }
        });
        assertRefused("Can t remove permission that you haven t", new Runnable() {
          public void run() {
            new AdminRoleResource().delete_RolePermissionPermission("Everything", "ADMIN_APP");
          }
        });
        assertRefused("Can t delete role with more permissions than you have", new Runnable() {
          public void run() {
            EntityOperations.remove(RoleImpl.findOrCreate("Everything", "name"));
          }
        });
        assertRefused("You cannot manipulate permission that you don t have yourself", new Runnable() {
          public void run() {
            new AdminGroupResource().put_GroupRoleRole("Team", "Issue reader", new UserRole("Issue reader", Collections.singletonMap("BE", "Beta")));
          }
        });
        assertRefused("You cannot manipulate permission that you don t have yourself", new Runnable() {
          public void run() {
            new AdminGroupResource().put_GroupRoleRole("Team", "Issue reader", allProjects("Issue reader"));
          }
        });
        new AdminGroupResource().put_GroupRoleRole("Team", "Issue reader", new UserRole("Issue reader", Collections.singletonMap("AL", "Alpha")));
      }
    });
    as("lead", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertTrue(security().hasPermission(UserImpl.findUser("bob"), Permission.DELETE_ISSUE, ProjectImpl.findProject("AL")));
      }
    });
  }

  /**
   * Grants in projects: a second grant of a role adds its project to the first, a grant in
   * all projects replaces the scoped one and makes later scoped grants needless; taking projects
   * away keeps the rest, and taking the last one away revokes the grant. Whoever lacks a grant's
   * permissions in all its projects can neither revoke it nor add users to its group.
   */
  @Test
  public void grantsInProjectsAreJoinedNarrowedAndGuarded() {
    as("admin", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity ops = UserGroupImpl.constructor("Ops");
        Entity watcher = RoleImpl.constructor("Watcher");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(watcher, "Role")).addPermission(Permission.UPDATE_ISSUE, watcher);
        Entity first = grant(watcher, ops, "AL");
        Assert.assertEquals(first, grant(watcher, ops, "BE"));
        Assert.assertEquals(2, QueryOperations.getSize(AssociationSemantics.getToMany(first, "projects")));
        Entity all = grant(watcher, ops, null);
        Assert.assertEquals(Arrays.asList(all), groupRoles(ops));
        Assert.assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(all, "projects")));
        Assert.assertNull(grant(watcher, ops, "AL"));

        Entity auditor = RoleImpl.constructor("Auditor");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(auditor, "Role")).addPermission(Permission.READ_USER, auditor);
        Entity scoped = grant(auditor, ops, "AL");
        grant(auditor, ops, "BE");
        UserRoleImpl userRoles = (UserRoleImpl) DnqUtils.getPersistentClassInstance(scoped, "UserRole");
        userRoles.removeProjects(Arrays.asList(ProjectImpl.findProject("BE")), scoped);
        Assert.assertEquals(Arrays.asList(ProjectImpl.findProject("AL")), list(AssociationSemantics.<Entity>getToMany(scoped, "projects")));
        userRoles.removeProjects(Arrays.asList(ProjectImpl.findProject("AL")), scoped);
        Assert.assertEquals(Arrays.asList(all), groupRoles(ops));
      }
    });
    as("lead", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity ops = UserGroupImpl.findUserGroup("Ops");
        assertRefused("You cannot manipulate permission that you don t have yourself", new Runnable() {
          public void run() {
            Entity bob = UserImpl.findUser("bob");
            ((UserImpl) DnqUtils.getPersistentClassInstance(bob, "User")).addGroup(ops, bob);
          }
        });
        assertRefused("You cannot manipulate permission that you don t have yourself", new Runnable() {
          public void run() {
            EntityOperations.remove(groupRoles(ops).get(0));
          }
        });
      }
    });
  }

  /**
   * A user the permissions cache does not hold yet reads the fields of the projects whose issues
   * he reads.
   */
  @Test
  public void userNotYetCachedReadsTheFieldsOfHisProjects() {
    StoredIssues.store("Gamma", "GM");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity newcomer = UserImpl.constructor("newcomer", true);
        Assert.assertFalse(QueryOperations.isEmpty(QueryOperations.query(security().getPermittedProjectCustomFields(newcomer, false, true), "ProjectCustomField", new LinkEqual("project", ProjectImpl.findProject("GM")))));
        DnqUtils.getCurrentTransientSession().abort();
      }
    });
  }

  /** The edit group page's grant of the role to the group in the project (or in all). */
  private static Entity grant(Entity role, Entity group, String project) {
    return UserRoleImpl.createRoleWithCheck(role, project == null ? QueryOperations.empty("Project") : Arrays.asList(ProjectImpl.findProject(project)), ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group), group, false);
  }

  private static List<Entity> groupRoles(Entity group) {
    return list(AssociationSemantics.<Entity>getToMany(group, "groupRoles"));
  }

  private static List<Entity> list(Iterable<Entity> entities) {
    List<Entity> list = new ArrayList<Entity>();
    for (Entity entity : entities) {
      list.add(entity);
    }
    return list;
  }

  /** The body of a grant in all projects: a role with no project list. */
  private static UserRole allProjects(String role) {
    try {
      return (UserRole) JAXBContext.newInstance(UserRole.class).createUnmarshaller().unmarshal(new StringReader("<userRole name=\"" + role + "\"/>"));
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    }
  }

  private static void assertRefused(String message, Runnable change) {
    try {
      change.run();
      Assert.fail(message);
    } catch (ConstraintsValidationException e) {
      String refusal = e.getCauses().iterator().next().getMessage();
      Assert.assertTrue(refusal, refusal.startsWith(message));
    }
  }
}
