/*
 * Boots the program once, fetches flags as beans after confirming the provider lists them, and
 * switches them inside transactions as the configuration page would. Each change is made in one
 * transaction and checked in a later one, so the tests see what was stored and not only what the
 * running transaction holds. Per-user checks set a temporary server principal and always unset it
 * in finally, since flag.isEnabled answers for the current principal.
 */
package jetbrains.charisma.maintenance;

import java.util.Collections;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.FeatureFlag;
import jetbrains.charisma.main.FeatureFlagProvider;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Feature flags as the feature configuration page lists and switches them (for chosen user
 * groups) and as the program reads them back.
 */
public class FeatureFlagsTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  private static FeatureFlag flag(String name) {
    // Fails early if the bean is not among the provider's flags, so a flag the page would not list
    // is never tested as if it were.
    FeatureFlag flag = (FeatureFlag) ServiceLocator.getBean(name);
    Assert.assertTrue(((FeatureFlagProvider) ServiceLocator.getBean("featureFlagProvider")).getFlags().contains(flag));
    return flag;
  }

  /**
   * A flag for everybody is on once the all-users group is chosen for it, stays on in later
   * transactions, and is off again when no group is chosen.
   */
  @Test
  public void globalFlagIsSwitchedOnAndOff() {
    final FeatureFlag flag = flag("notificationDurabilityFeatureFlag");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(flag.isEnabled());
        // The whole set of possible groups is passed; the next transaction finds the all-users
        // group as the first chosen group.
        flag.enableForGroups(flag.getAllPossibleUserGroups());
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertTrue(flag.isEnabled());
        Assert.assertEquals(UserGroupImpl.getAllUsersGroup(), flag.getValue().getUserGroups().iterator().next());
        // An empty list, not null, clears the choice of groups.
        flag.enableForGroups(Collections.<Entity>emptyList());
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertFalse(flag.isEnabled());
      }
    });
  }

  /**
   * A flag for chosen groups is on for their members only (not for other users, nor when nobody is
   * signed in), and a chosen group that is deleted no longer counts.
   */
  @Test
  public void perGroupFlagIsOnForMembersOnly() {
    final FeatureFlag flag = flag("newUiFeatureFlag");
    final PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Two users are made so the flag can be seen on for one and off for the other.
        Entity member = UserImpl.constructor("member", true);
        UserImpl.constructor("other", true);
        Entity group = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
        PrimitiveAssociationSemantics.set(group, "name", "Testers", String.class);
        // allUsersGroup is set to false so that this group counts only for its own members.
        PrimitiveAssociationSemantics.set(group, "allUsersGroup", false, Boolean.class);
        // Links both sides in one call: the user's groups and the group's users.
        UndirectedAssociationSemantics.createManyToMany(member, "groups", "users", group);
        flag.enableForGroups(Collections.singletonList(group));
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // getValue().isEnabled() tells whether the flag is switched on at all, while
          // flag.isEnabled() answers for the current principal, of which there is none yet, so it
          // is false.
          Assert.assertTrue(flag.getValue().isEnabled());
          Assert.assertFalse(flag.isEnabled());
          principals.setTemporaryServerPrincipal(UserImpl.findUser("member"));
          Assert.assertTrue(flag.isEnabled());
          principals.setTemporaryServerPrincipal(UserImpl.findUser("other"));
          Assert.assertFalse(flag.isEnabled());
        } finally {
          principals.unsetTemporaryServerPrincipal();
        }
        // Deletes the one chosen group, so the next transaction checks the flag after its group is
        // gone.
        EntityOperations.remove(flag.getValue().getUserGroups().iterator().next());
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          principals.setTemporaryServerPrincipal(UserImpl.findUser("member"));
          // With its only group deleted, the stored value itself reads as off, not just the answer
          // for the member.
          Assert.assertFalse(flag.getValue().isEnabled());
          Assert.assertFalse(flag.isEnabled());
        } finally {
          principals.unsetTemporaryServerPrincipal();
        }
      }
    });
  }
}
