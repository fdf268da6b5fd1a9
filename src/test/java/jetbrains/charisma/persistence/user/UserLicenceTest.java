/*
 * Tests that creating and unbanning users is refused when the server runs without a licence. Only
 * the server is started and no data is set up. Each change goes through assertRefused, which runs
 * it in its own transaction and expects a ConstraintsValidationException with exactly the given
 * first message. It then checks that no session is left on the thread.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Without a licence no further user holds a seat: the program behind its start-up check refuses to
 * create users and to unban users.
 */
public class UserLicenceTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * A user made as an administrator makes one, and a user saved by any path, are refused;
   * the seats stay with root and guest, as setup left them.
   */
  @Test
  public void usersAreNotCreatedWithoutALicence() {
    assertRefused("Can t create user due to license restrictions", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // false makes a user that would take a seat, so the constructor refuses it.
        UserImpl.constructor("carol", false);
      }
    });
    // the store constraint, for users made without the constructor's check
    assertRefused("Can t create user due to license restrictions", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A login set on a user made through createFakeUser meets the same refusal when saved.
        PrimitiveAssociationSemantics.set(UserImpl.createFakeUser(), "login", "alice", String.class);
      }
    });
    // Both refusals left nothing behind, so the count is still 2.
    Assert.assertEquals(2, seatHolders());
  }

  /**
   * Imported users are kept banned, and unbanning them needs a seat.
   */
  @Test
  public void importedUsersStayBanned() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Made with true, bob is saved, in a transaction of his own before the refusal below.
        UserImpl.constructor("bob", true);
      }
    });
    assertRefused("Can t unban user due to license restrictions", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity bob = UserImpl.findUser("bob");
        // The banned flag is read in the same transaction that tries to unban, so the refusal
        // comes from the unban alone.
        Assert.assertTrue(((UserImpl) DnqUtils.getPersistentClassInstance(bob, "User")).isBanned(bob));
        ((UserImpl) DnqUtils.getPersistentClassInstance(bob, "User")).setBanned(false, bob);
      }
    });
  }

  private static int seatHolders() {
    // The count is read in a transaction of its own.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        return UserImpl.getAllUsersSizeForLicenseCheck();
      }
    });
  }

  private static void assertRefused(String message, _FunctionTypes._void_P0_E0 change) {
    try {
      _Txn.run(change);
      Assert.fail("saved without a licence");
    } catch (ConstraintsValidationException e) {
      // The whole message is compared, not a prefix.
      Assert.assertEquals(message, e.getCauses().iterator().next().getMessage());
    }
    // the refused session is not left on the thread for the next transaction to run in
    Assert.assertNull(DnqUtils.getCurrentTransientSession());
  }
}
