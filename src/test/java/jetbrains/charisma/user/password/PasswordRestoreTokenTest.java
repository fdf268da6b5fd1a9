/*
 * Starts the program server once, stores one user "bob" and tests the restore tokens made for him:
 * their form, their thirty-minute expiry and their unset ip. Each helper does its store work in
 * its own _Txn transaction, so later reads see what earlier calls wrote. The test enters the
 * change-password page twice through enter(). The first time it uses a real token, and both tokens
 * stay. The second time it uses an unknown id after one token has been backdated, and only the
 * unexpired token stays. The backdating has to be written in its own transaction before the second
 * enter.
 */
package jetbrains.charisma.user.password;

import java.util.HashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The password restore tokens the forgotten-password form makes, and the change-password
 * page (the link of the letter) refusing a token of a banned user and dropping expired ones. The
 * page is entered in-process (every page request over HTTP is sent to setup without a licence).
 * Only an imported (banned) user can be stored without a licence seat, so the accepted path (the
 * token used once by a user with a seat) stops at the licence and is not reached here.
 */
public class PasswordRestoreTokenTest {
  /**
   * Set once in start() and used by every helper call in the test.
   */
  private static Entity bob;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        bob = UserImpl.constructor("bob", true);
      }
    });
  }

  private static Entity token(final Entity user) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return PasswordRestoreTokenImpl.constructor(user);
      }
    });
  }

  private static String value(final Entity token, final String property) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // String.valueOf turns a property that was never set into the string "null", and the ip
        // check relies on this.
        return String.valueOf(PrimitiveAssociationSemantics.get(token, property, Object.class, null));
      }
    });
  }

  private static void enter(final Entity user, final String tokenId) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("user", user);
        parameters.put("tokenId", tokenId);
        new ChangePassword_RootHtmlTemplateComponent(parameters).onEnter();
      }
    });
  }

  private static int tokens() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        return QueryOperations.getSize(QueryOperations.queryGetAll("PasswordRestoreToken"));
      }
    });
  }

  @Test
  public void tokensAreMadeRefusedForBannedAndDroppedWhenExpired() {
    long before = System.currentTimeMillis();
    Entity first = token(bob);
    final Entity old = token(bob);
    // Sixteen lowercase hex digits, and two tokens made one after the other must differ.
    Assert.assertTrue(value(first, "token").matches("[0-9a-f]{16}"));
    Assert.assertFalse(value(first, "token").equals(value(old, "token")));
    long expires = Long.parseLong(value(first, "expirationTime"));
    // Thirty minutes is 1,800,000 ms, so the expiry must lie between before + 1,800,000 and now +
    // 1,800,000, which brackets the clock reads around token().
    Assert.assertTrue(expires >= before + 30 * 60 * 1000 && expires <= System.currentTimeMillis() + 30 * 60 * 1000);
    Assert.assertEquals("null", value(first, "ip"));

    enter(bob, value(first, "token"));
    // Neither token has expired and the banned user's token is refused without deleting anything,
    // so both are still stored.
    Assert.assertEquals(2, tokens());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Backdating by one millisecond makes old count as expired, and its own transaction
        // commits this before the page runs again.
        PrimitiveAssociationSemantics.set(old, "expirationTime", System.currentTimeMillis() - 1, Long.class);
      }
    });
    // An id that matches neither token still runs the page's expired-token cleanup, which leaves
    // only first, as the value check below confirms.
    enter(bob, "0000000000000000");
    Assert.assertEquals(1, tokens());
    Assert.assertEquals(value(first, "token"), _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.queryGetAll("PasswordRestoreToken")), "token", String.class, null);
      }
    }));
  }
}
