package jetbrains.charisma.persistence.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.smartadmin.rest.AdminUserResource;
import jetbrains.charisma.smartadmin.rest.UserRef;
import jetbrains.charisma.smartadmin.rest.UserRole;
import jetbrains.charisma.smartadmin.user2.ReporterFilter;
import jetbrains.charisma.smartui.matrixReport.IssueReportImpl;
import jetbrains.charisma.smartadmin.user2.UserHelper;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The users page's filter, banning and merging users. No user holds a seat
 * without a licence, so all are imported (banned); "admin" holds every permission, jdoe is in the
 * group Support and holds the role Helper, mia is in Night shift and holds Night reader.
 */
public class UsersTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // the start step after the licence check that keeps users' permissions current
    ((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener")).start();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String name : new String[]{"Gamma", "Delta"}) {
          Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
          PrimitiveAssociationSemantics.set(project, "name", name, String.class);
          PrimitiveAssociationSemantics.set(project, "shortName", name.substring(0, 2).toUpperCase(), String.class);
        }
        Entity editor = UserImpl.constructor("ed", true);
        grant(editor, "Editor", new Permission[]{Permission.UPDATE_ISSUE});
        DirectedAssociationSemantics.createToMany(QueryOperations.getFirst(AssociationSemantics.getToMany(editor, "userRoles")), "projects", ProjectImpl.findProject("GA"));
        grant(UserImpl.constructor("admin", true), "Everything", Permission.values());
        PrimitiveAssociationSemantics.set(UserImpl.constructor("john", true), "fullName", "John Smith", String.class);
        Entity jdoe = UserImpl.constructor("jdoe", true);
        PrimitiveAssociationSemantics.set(jdoe, "fullName", "Jane Doe", String.class);
        grant(jdoe, "Helper", new Permission[]{Permission.READ_ISSUE});
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(jdoe, UserGroupImpl.constructor("Support"));
        UserImpl.constructor("carol", true);
        UserImpl.constructor("ann", true);
        UserImpl.constructor("rita", true);
        UserImpl.constructor("vic", true);
        Entity mia = UserImpl.constructor("mia", true);
        grant(mia, "Night reader", new Permission[]{Permission.DELETE_ISSUE});
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(mia, UserGroupImpl.constructor("Night shift"));
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  private static void grant(Entity user, String name, Permission[] permissions) {
    Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
    PrimitiveAssociationSemantics.set(role, "name", name, String.class);
    for (Permission p : permissions) {
      if (RoleImpl.toDeprecated(p) != null) {
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(p));
      }
    }
    Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
    DirectedAssociationSemantics.setToOne(userRole, "role", role);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
  }

  /** Runs the change in a transaction as the signed-in administrator. */
  private static void asAdmin(final _FunctionTypes._void_P0_E0 change) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("admin");
      }
    }));
    try {
      _Txn.run(change);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  private static List<String> logins(Iterable<Entity> users) {
    List<String> logins = new ArrayList<String>();
    for (Entity user : QueryOperations.query(users, "User", new SortByProperty(null, "login", true))) {
      logins.add(PrimitiveAssociationSemantics.get(user, "login", String.class, null));
    }
    return logins;
  }

  private static UserImpl users() {
    return (UserImpl) DnqUtils.getPersistentClassInstance(null, "User");
  }

  /**
   * The users list as the users page and the REST API filter it: by the start of a login
   * or a part of a login or name, by group and by role; the REST list is sorted by login and
   * pages from its start.
   */
  @Test
  public void usersAreFilteredByLoginNameGroupAndRole() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals(Arrays.asList("john"), logins(UserHelper.getFilteredUsers("jo", null, null, null, null, false, ReporterFilter.ALL)));
        Assert.assertEquals(Arrays.asList("jdoe"), logins(UserHelper.getFilteredUsers("DOE", null, null, null, null, false, ReporterFilter.ALL)));
        Assert.assertEquals(Arrays.asList("john"), logins(UserHelper.getFilteredUsers("smith", null, null, null, null, false, ReporterFilter.ALL)));
        Assert.assertEquals(Arrays.asList("jdoe"), logins(UserHelper.getFilteredUsers(null, UserGroupImpl.findUserGroup("Support"), null, null, null, false, ReporterFilter.ALL)));
        Entity helper = RoleImpl.findOrCreate("Helper", "name");
        Assert.assertEquals(Arrays.asList("jdoe"), logins(UserHelper.getFilteredUsers(null, null, helper, null, null, false, ReporterFilter.ALL)));
        // a role without the permission asked for matches no one
        Assert.assertTrue(logins(UserHelper.getFilteredUsers(null, null, helper, null, Permission.ADMIN_APP, false, ReporterFilter.ALL)).isEmpty());

        // by role or permission in a project: a grant in all projects counts in each
        Entity gamma = ProjectImpl.findProject("GA");
        Entity delta = ProjectImpl.findProject("DE");
        Entity editor = RoleImpl.findOrCreate("Editor", "name");
        Assert.assertEquals(Arrays.asList("ed"), logins(UserHelper.getFilteredUsers(null, null, editor, gamma, null, false, ReporterFilter.ALL)));
        Assert.assertTrue(logins(UserHelper.getFilteredUsers(null, null, editor, delta, null, false, ReporterFilter.ALL)).isEmpty());
        Assert.assertEquals(Arrays.asList("admin", "ed", "root"), logins(UserHelper.getFilteredUsers(null, null, null, gamma, Permission.UPDATE_ISSUE, false, ReporterFilter.ALL)));
        Assert.assertEquals(Arrays.asList("admin", "root"), logins(UserHelper.getFilteredUsers(null, null, null, delta, Permission.UPDATE_ISSUE, false, ReporterFilter.ALL)));

        Assert.assertEquals(Arrays.asList("jdoe", "john"), refs(new AdminUserResource().get("j", null, null, null, null, false, null, null)));
        Assert.assertEquals(Arrays.asList("john"), refs(new AdminUserResource().get("j", null, null, null, null, false, null, 1)));
      }
    });
  }

  /**
   * The reporter filter: a user whose permissions are all a reporter's (or who has none)
   * is a reporter; a role with more makes the user a full user.
   */
  @Test
  public void reportersAreTheUsersWithAReportersPermissionsOnly() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals(Arrays.asList("jdoe", "john"), refs(new AdminUserResource().get("j", null, null, null, null, false, true, null)));
        Assert.assertEquals(Arrays.asList("admin", "ed", "mia", "root"), refs(new AdminUserResource().get(null, null, null, null, null, false, false, null)));
        Entity rita = UserImpl.findUser("rita");
        Assert.assertTrue(PrimitiveAssociationSemantics.get(rita, "reporter", Boolean.class, null));
        UserRoleImpl.createRoleWithCheck(RoleImpl.findOrCreate("Editor", "name"), QueryOperations.empty("Project"), users().getUserRoles(rita), rita, true);
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(PrimitiveAssociationSemantics.get(UserImpl.findUser("rita"), "reporter", Boolean.class, null));
        Assert.assertTrue(((Security) ServiceLocator.getBean("security")).hasPermission(UserImpl.findUser("rita"), Permission.UPDATE_ISSUE, ProjectImpl.findProject("DE")));
      }
    });
  }

  /**
   * Own roles, as the user's roles dialog edits them: a role assigned in a project, then
   * widened to all projects (no projects chosen by one who reads them all); assigning it again in
   * a project changes nothing.
   */
  @Test
  public void ownRoleIsAssignedAndWidenedToAllProjects() {
    final _FunctionTypes._return_P0_E0<Iterable<Entity>> roles = new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {
      public Iterable<Entity> invoke() {
        return AssociationSemantics.getToMany(UserImpl.findUser("vic"), "userRoles");
      }
    };
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity editor = RoleImpl.findOrCreate("Editor", "name");
        Assert.assertTrue(UserRoleImpl.modifyRoleWithCheck(null, editor, Arrays.asList(ProjectImpl.findProject("GA")), roles, UserImpl.findUser("vic"), true));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity vic = UserImpl.findUser("vic");
        Security security = (Security) ServiceLocator.getBean("security");
        Assert.assertTrue(security.hasPermission(vic, Permission.UPDATE_ISSUE, ProjectImpl.findProject("GA")));
        Assert.assertFalse(security.hasPermission(vic, Permission.UPDATE_ISSUE, ProjectImpl.findProject("DE")));
        Assert.assertTrue(UserRoleImpl.modifyRoleWithCheck(QueryOperations.getFirst(roles.invoke()), RoleImpl.findOrCreate("Editor", "name"), QueryOperations.empty("Project"), roles, vic, true));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity vic = UserImpl.findUser("vic");
        Assert.assertEquals(1, QueryOperations.getSize(roles.invoke()));
        Assert.assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(QueryOperations.getFirst(roles.invoke()), "projects")));
        Assert.assertTrue(((Security) ServiceLocator.getBean("security")).hasPermission(vic, Permission.UPDATE_ISSUE, ProjectImpl.findProject("DE")));
        // The user's roles as the REST API lists them, with those of the group New Users
        List<UserRole> own = new AdminUserResource().get_LoginRole("vic");
        List<String> names = new ArrayList<String>();
        for (UserRole role : own) {
          names.add(role.getName());
        }
        Assert.assertEquals(Arrays.asList("Editor", "Reporter"), names);
        Assert.assertEquals("Editor", own.get(0).getName());
        Assert.assertTrue(own.get(0).getProjectRef().isEmpty());
        Assert.assertFalse(UserRoleImpl.modifyRoleWithCheck(null, RoleImpl.findOrCreate("Editor", "name"), Arrays.asList(ProjectImpl.findProject("DE")), roles, vic, true));
      }
    });
  }

  /**
   * A role revoked from every project it was given for leaves the user no access elsewhere.
   */
  @Test
  public void roleRevokedFromItsProjectsLeavesNoOtherProject() {
    final InternalPermissionManager manager = (InternalPermissionManager) ServiceLocator.getBean("internalPermissionsManager");
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        manager.grantPermissionsToUser("Editor", UserImpl.constructor("uma", true), Arrays.asList(Permission.UPDATE_ISSUE), Arrays.asList(ProjectImpl.findProject("GA")));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        manager.revokePermissionsFromUser("Editor", UserImpl.findUser("uma"), new ArrayList<Permission>(), Arrays.asList(ProjectImpl.findProject("GA")));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(((Security) ServiceLocator.getBean("security")).hasPermission(UserImpl.findUser("uma"), Permission.UPDATE_ISSUE, ProjectImpl.findProject("DE")));
      }
    });
  }

  /**
   * Logins: a new user without a name is named by its login; a login with a space is
   * refused, and a built-in login (guest) is neither renamed nor removed.
   */
  @Test
  public void loginsFollowTheRules() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserImpl.constructor("guest", true);
        Assert.assertEquals("ann", PrimitiveAssociationSemantics.get(UserImpl.findUser("ann"), "fullName", String.class, null));
      }
    });
    assertRefused("Restricted character in the name", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserImpl.constructor("two words", true);
      }
    });
    assertRefused("Renaming guest is prohibited", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("guest"), "login", "visitor", String.class);
      }
    });
    assertRefused("Removing guest is prohibited", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EntityOperations.remove(UserImpl.findUser("guest"));
      }
    });
  }

  private static void assertRefused(String message, _FunctionTypes._void_P0_E0 change) {
    try {
      asAdmin(change);
      Assert.fail(message);
    } catch (ConstraintsValidationException e) {
      Assert.assertEquals(message, e.getCauses().iterator().next().getMessage());
    }
  }

  private static List<String> refs(List<UserRef> users) {
    List<String> logins = new ArrayList<String>();
    for (UserRef user : users) {
      logins.add(user.getLogin());
    }
    return logins;
  }

  /**
   * Merge: the merged user's groups and roles pass to the user it is merged into, and it is
   * deleted; a user is not merged with itself, nor is the signed-in user merged away. No one bans
   * himself.
   */
  @Test
  public void mergeMovesGroupsAndRolesAndDeletesTheUser() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity ann = UserImpl.findUser("ann");
        Entity admin = UserImpl.findUser("admin");
        assertRefused("Can t merge a user with itself", ann, ann);
        assertRefused("Can t merge logged in user", admin, ann);
        try {
          users().setBanned(true, admin);
          Assert.fail();
        } catch (ConstraintsValidationException e) {
          Assert.assertEquals("User can t ban himself", e.getCauses().iterator().next().getMessage());
        }
        Assert.assertFalse(((Security) ServiceLocator.getBean("security")).hasPermission(ann, Permission.DELETE_ISSUE));
        users().merge(UserImpl.findUser("mia"), ann);
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertNull(UserImpl.findUser("mia"));
        Entity ann = UserImpl.findUser("ann");
        Assert.assertTrue(users().isInGroup("Night shift", ann));
        Assert.assertTrue(((Security) ServiceLocator.getBean("security")).hasPermission(ann, Permission.DELETE_ISSUE));
        Assert.assertTrue(((Security) ServiceLocator.getBean("security")).hasRole(ann, "Night reader"));
      }
    });
  }

  /**
   * Merge: a merged user's report keeps its name where the user merged into has none of that name.
   */
  @Test
  public void mergedReportKeepsAFreeName() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity report = IssueReportImpl.constructor();
        PrimitiveAssociationSemantics.set(report, "name", "Open bugs", String.class);
        PrimitiveAssociationSemantics.set(report, "query", "", String.class);
        UndirectedAssociationSemantics.setManyToOne(UserImpl.constructor("kim", true), "reports", "owner", report);
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        users().merge(UserImpl.findUser("kim"), UserImpl.findUser("john"));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity report = QueryOperations.getFirst(QueryOperations.query(null, "Report", new LinkEqual("owner", UserImpl.findUser("john"))));
        Assert.assertEquals("Open bugs", PrimitiveAssociationSemantics.get(report, "name", String.class, null));
      }
    });
  }

  private static void assertRefused(String message, Entity from, Entity into) {
    try {
      users().merge(from, into);
      Assert.fail(message);
    } catch (ConstraintsValidationException e) {
      Assert.assertEquals(message, e.getCauses().iterator().next().getMessage());
    }
  }

  /**
   * A user updated through the REST API without an email keeps the stored address.
   */
  @Test
  public void restUpdateWithoutEmailKeepsTheAddress() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new AdminUserResource().post("john", null, "john@example.org", null);
        new AdminUserResource().post("john", null, null, null);
        Assert.assertEquals("john@example.org", PrimitiveAssociationSemantics.get(UserImpl.findUser("john"), "email", String.class, null));
      }
    });
  }

  /**
   * A user is deleted through the REST API.
   */
  @Test
  public void userIsDeletedThroughTheRestApi() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new AdminUserResource().delete_Login("carol");
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertNull(UserImpl.findUser("carol"));
      }
    });
  }
}
