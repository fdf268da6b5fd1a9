/*
 * Tests group management through AdminGroupResource, AdminUserResource, UserGroupImpl and
 * Security, always inside transactions. start creates admin, alice and bob and gives admin a role
 * holding every permission that has a deprecated form. Each change goes through as, which makes
 * the named user the server principal for one transaction and unsets it in finally, so permission
 * checks see that user. The tests share one database: groups made in one test stay for the others,
 * so each test uses its own group names.
 */
package jetbrains.charisma.persistence.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.charisma.smartadmin.rest.AdminGroupResource;
import jetbrains.charisma.smartadmin.rest.AdminUserResource;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups as an administrator manages them. No user holds a seat without a
 * licence, so the administrator, alice and bob are imported (banned) users; the administrator
 * holds a role with every permission in all projects.
 */
public class GroupsTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // the start step after the licence check that keeps users' permissions current
    ((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener")).start();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // admin's entity is kept so that the role can be attached to it below.
        Entity admin = UserImpl.constructor("admin", true);
        UserImpl.constructor("alice", true);
        UserImpl.constructor("bob", true);
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        PrimitiveAssociationSemantics.set(role, "name", "Everything", String.class);
        // Permissions for which toDeprecated gives null are skipped, and the others are linked in
        // their deprecated form.
        for (Permission p : Permission.values()) {
          if (RoleImpl.toDeprecated(p) != null) {
            DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(p));
          }
        }
        // The UserRole points at the role. setManyToOne adds it to admin's userRoles and sets its
        // user back-link.
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        AggregationAssociationSemantics.setManyToOne(admin, "userRoles", "user", userRole);
      }
    });
  }

  /** Runs the change in a transaction as the signed-in administrator. */
  private static void asAdmin(final _FunctionTypes._void_P0_E0 change) {
    as("admin", change);
  }

  private static void as(final String login, final _FunctionTypes._void_P0_E0 change) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // The user is looked up in a transaction of its own before the change's transaction opens.
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser(login);
      }
    }));
    try {
      _Txn.run(change);
    } finally {
      // The principal is unset even when the change throws, so a failed assertion does not leave
      // later calls running as this user.
      principals.unsetTemporaryServerPrincipal();
    }
  }

  /**
   * With a null entity this returns the UserGroup class instance, whose methods take the groups as
   * arguments.
   */
  private static UserGroupImpl groups() {
    return (UserGroupImpl) DnqUtils.getPersistentClassInstance(null, "UserGroup");
  }

  /**
   * Sorts by login ascending, so the results can be compared with fixed lists.
   */
  private static List<String> logins(Iterable<Entity> users) {
    List<String> logins = new ArrayList<String>();
    for (Entity user : QueryOperations.query(users, "User", new jetbrains.exodus.query.SortByProperty(null, "login", true))) {
      logins.add(PrimitiveAssociationSemantics.get(user, "login", String.class, null));
    }
    return logins;
  }

  /**
   * A group is created, renamed and joined through the REST API; a name that is taken or
   * holds a path character is refused.
   */
  @Test
  public void groupIsCreatedRenamedAndJoined() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The third argument sets addNewUser. Developers passes null and Testers passes true.
        new AdminGroupResource().put_Group("Developers", "devs", null);
        new AdminGroupResource().put_Group("Testers", null, true);
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity developers = UserGroupImpl.findUserGroup("Developers");
        Assert.assertEquals("devs", PrimitiveAssociationSemantics.get(developers, "description", String.class, null));
        // A null addNewUser was stored as false.
        Assert.assertFalse(PrimitiveAssociationSemantics.get(developers, "addNewUser", Boolean.class, null));
        try {
          // Creating a group under a name that is taken is refused.
          new AdminGroupResource().put_Group("Developers", null, null);
          Assert.fail();
        } catch (RESTAlreadyExistsException expected) {
        }
        try {
          // Renaming Developers to Testers, a name that is taken, is refused the same way.
          new AdminGroupResource().post_Group("Developers", "Testers", null, null);
          Assert.fail();
        } catch (RESTAlreadyExistsException expected) {
        }
        // The rename keeps the description, which is found under the new name below.
        new AdminGroupResource().post_Group("Developers", "Devs", null, null);
        Assert.assertNull(UserGroupImpl.findUserGroup("Developers"));
        Assert.assertEquals("devs", PrimitiveAssociationSemantics.get(UserGroupImpl.findUserGroup("Devs"), "description", String.class, null));
        new AdminUserResource().post_LoginGroupGroup("alice", "Devs");
      }
    });
    // a name with a path character is refused when saved
    try {
      asAdmin(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The slash passes the resource call and is refused when the transaction is saved, so
          // the exception leaves asAdmin.
          new AdminGroupResource().post_Group("Devs", "R/D", null, null);
        }
      });
      // Reaching this line means the name was stored.
      Assert.fail();
    } catch (ConstraintsValidationException expected) {
    }
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity devs = UserGroupImpl.findUserGroup("Devs");
        Assert.assertEquals(Arrays.asList("alice"), logins(groups().getUsers(devs)));
        List<String> names = new ArrayList<String>();
        for (UserGroupRef group : new AdminUserResource().get_LoginGroup("alice")) {
          names.add(group.getName());
        }
        Assert.assertTrue(names.toString(), names.contains("Devs"));
      }
    });
    // one who may not read groups sees the all-users group and his own
    as("alice", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        List<String> names = new ArrayList<String>();
        for (UserGroupRef group : new AdminGroupResource().get_Visible()) {
          names.add(group.getName());
        }
        // The all-users group comes first in the visible list.
        Assert.assertEquals("All Users", names.get(0));
        // alice sees Devs because she is its member, but not Testers.
        Assert.assertTrue(names.toString(), names.contains("Devs") && !names.contains("Testers"));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new AdminUserResource().delete_LoginGroupGroup("alice", "Devs");
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // After the removal, Devs has no members.
        Assert.assertTrue(logins(groups().getUsers(UserGroupImpl.findUserGroup("Devs"))).isEmpty());
      }
    });
  }

  /**
   * The all-users group: every user is its member without a stored link, it cannot be
   * deleted nor merged into another group; a group takes no users from itself.
   */
  @Test
  public void allUsersGroupHoldsEveryUserAndStays() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity all = UserGroupImpl.getAllUsersGroup();
        // Besides the three users made in start, the program's guest and root users are members,
        // listed in login order.
        Assert.assertEquals(Arrays.asList("admin", "alice", "bob", "guest", "root"), logins(groups().getUsers(all)));
        Entity bob = UserImpl.findUser("bob");
        ((Security) ServiceLocator.getBean("security")).addUserToUserGroup(bob, all);
        // Adding bob to the all-users group stores no link on him, yet isInGroup still reports him
        // as a member.
        Assert.assertFalse(QueryOperations.contains(AssociationSemantics.getToMany(bob, "groups"), all));
        Assert.assertTrue(((UserImpl) DnqUtils.getPersistentClassInstance(bob, "User")).isInGroup(all, bob));
        Entity other = UserGroupImpl.constructor("Other");
        // In assertRefused, 0 is merge, 1 is copy and 2 is subtract. The text must equal the first
        // cause's message exactly.
        assertRefused("Can t merge with All Users group", other, all, 0);
        assertRefused("Can t merge with itself", other, other, 0);
        assertRefused("Can t copy users into itself", other, other, 1);
        assertRefused("Can t subtract users from itself", other, other, 2);
        try {
          // Deleting the all-users group fails when the change is validated, and the first cause
          // carries the message checked below.
          EntityOperations.remove(all);
          Assert.fail();
        } catch (ConstraintsValidationException e) {
          Assert.assertEquals("Can t delete All Users group", e.getCauses().iterator().next().getMessage());
        }
      }
    });
  }

  /**
   * The first argument of the groups methods is the source and the second the target. Any value of
   * what other than 0 or 1 runs subtract.
   */
  private static void assertRefused(String message, Entity group, Entity from, int what) {
    try {
      if (what == 0) {
        groups().merge(from, group);
      } else if (what == 1) {
        groups().copyUsersFrom(from, group);
      } else {
        groups().subtract(from, group);
      }
      // This fail sits inside the try, but its AssertionError is not a
      // ConstraintsValidationException, so it is not caught.
      Assert.fail(message);
    } catch (ConstraintsValidationException e) {
      Assert.assertEquals(message, e.getCauses().iterator().next().getMessage());
    }
  }

  /**
   * Copy, subtract and merge: copying adds the other group's users, subtracting takes them
   * away, and merging moves the other group's users and roles here and deletes it; its members
   * then hold the role's permissions through this group.
   */
  @Test
  public void mergeMovesUsersAndRolesAndDeletesTheGroup() {
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity first = UserGroupImpl.constructor("First");
        Entity second = UserGroupImpl.constructor("Second");
        // a full user's role: the roles of a reporters' group with members change only with free
        // seats, which no licence gives
        Entity viewer = RoleImpl.constructor("Viewer");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(viewer, "Role")).addPermission(Permission.READ_ROLE, viewer);
        // Second is given Viewer before bob joins it.
        UserRoleImpl.createRoleForGroup(second, viewer);
        Security security = (Security) ServiceLocator.getBean("security");
        // alice goes into First and bob into Second.
        security.addUserToUserGroup(UserImpl.findUser("alice"), first);
        security.addUserToUserGroup(UserImpl.findUser("bob"), second);
        Entity role = RoleImpl.constructor("Reader");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(Permission.READ_USER, role);
        // First holds Reader, which carries READ_USER.
        UserRoleImpl.createRoleForGroup(first, role);
        // Copying adds Second's bob to First: alice and bob.
        groups().copyUsersFrom(second, first);
        Assert.assertEquals(Arrays.asList("alice", "bob"), logins(groups().getUsers(first)));
        // Subtracting removes Second's members from First, leaving alice.
        groups().subtract(second, first);
        Assert.assertEquals(Arrays.asList("alice"), logins(groups().getUsers(first)));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // bob, a member only of Second with Viewer's READ_ROLE, does not yet hold READ_USER.
        Assert.assertFalse(((Security) ServiceLocator.getBean("security")).hasPermission(UserImpl.findUser("bob"), Permission.READ_USER));
        // Merging First into Second moves First's users and roles to Second and deletes First.
        groups().merge(UserGroupImpl.findUserGroup("First"), UserGroupImpl.findUserGroup("Second"));
      }
    });
    asAdmin(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertNull(UserGroupImpl.findUserGroup("First"));
        Entity second = UserGroupImpl.findUserGroup("Second");
        Assert.assertEquals(Arrays.asList("alice", "bob"), logins(groups().getUsers(second)));
        // Second now holds its own Viewer role plus First's Reader role.
        Assert.assertEquals(2, QueryOperations.getSize(AssociationSemantics.getToMany(second, "groupRoles")));
        // bob now holds READ_USER through Second. This relies on permissions kept current by the
        // listener started in start.
        Assert.assertTrue(((Security) ServiceLocator.getBean("security")).hasPermission(UserImpl.findUser("bob"), Permission.READ_USER));
      }
    });
  }
}
