/*
 * Tests login through an external account service, using a local account service on a free port
 * that holds one account. The class set-up starts it before the program server, and the class
 * tear-down stops it. The single test uses a Browser as root to enable the account login on its
 * settings screen, save the service's addresses and try an account. It then signs in through the
 * login page, where the new user is first made banned and then unbanned raw. The user() and
 * wrongCredentials() helpers give a fresh view of the user and of the login page on each call.
 */
package jetbrains.youtrack.jba.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import standins.AccountServiceStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login through the account service, against its stand-in on loopback, set up on its
 * settings screen.
 */
public class JbaLoginTest {
  /**
   * Shared by the whole class; it must be started before any test so its URL can be entered on the
   * settings screen.
   */
  private static AccountServiceStandIn accounts;

  @BeforeClass
  public static void start() throws Exception {
    accounts = new AccountServiceStandIn();
    accounts.addAccount("jane", "secret", "Jane", "Doe", "jane@example.com");
    // Port 0 lets the system pick a free port, which getUrl() then reports.
    accounts.start(0);
    ProgramServer.startWithBeans();
  }

  @AfterClass
  public static void stop() {
    // Stops the account service after all tests.
    accounts.stop();
  }

  /**
   * The administrator enables the account login on its screen, saves the service's address and
   * tests an account. An account holder signing in on the login page gets a new user bound to the
   * account, made banned as the licence gives it no seat, so the login fails; behind that, with
   * the user unbanned raw, the account holder signs in with the account's password.
   */
  @Test
  public void anAccountHolderSignsInThroughTheAccountService() throws Exception {
    // Only root may open the settings screen.
    Browser root = Browser.signIn("root", "root");
    root.open("/jbaAuthenticationSettings");
    // An event names the control that fired it, followed by field and value pairs.
    String enabled = root.event("SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.enableJbaIntegration:click", "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.enableJbaIntegration", "true");
    // Enabling the integration makes the server address field appear in the reply.
    Assert.assertTrue(enabled, enabled.contains("SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.jbaUrl"));
    // The login and registration addresses are both built from the account service's actual URL.
    String saved = root.event("SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.saveJbaSettings:click", "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.jbaUrl", accounts.getUrl() + "/login",
        "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.newUsersRegistration", "true", "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.registrationUrl", accounts.getUrl() + "/register");
    Assert.assertTrue(saved, saved.contains("settings saved"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Confirms the registration checkbox was stored, not just shown as saved.
        Assert.assertTrue(PrimitiveAssociationSemantics.get(jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationEnabled", Boolean.class, null));
      }
    });
    // Opens the test dialog; the following event fills and submits it.
    root.event("SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.testJbaSettings:click");
    // The account's own login and password, as added in start().
    String tested = root.event("SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.tlsDlg.test:click", "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.tlsDlg.login", "jane", "SmartAdmin.JbaAuthenticationSettings.JbaServerSettings.tlsDlg.password", "secret");
    Assert.assertTrue(tested, tested.contains("Successfuly logged in"));

    // the new user takes no licence seat: it is made banned, and a banned user is not signed in
    Assert.assertTrue(wrongCredentials("jane", "secret"));
    // The failed sign-in above created the user, whose email and full name come from the account.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertEquals("jane@example.com", PrimitiveAssociationSemantics.get(user(), "email", String.class, null));
        Assert.assertEquals("Jane Doe", PrimitiveAssociationSemantics.get(user(), "fullName", String.class, null));
        Assert.assertTrue(PrimitiveAssociationSemantics.get(user(), "banned", Boolean.class, null));
        // Unbanning is done directly in the store, so the user can sign in below.
        PrimitiveAssociationSemantics.set(user(), "banned", false, Boolean.class);
      }
    });
    // With the user unbanned, a wrong password is still refused.
    Assert.assertTrue(wrongCredentials("jane", "wrong"));
    Browser.signIn("jane", "secret");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only one JbaUserData record is expected, binding the user to the account login.
        Entity data = QueryOperations.getFirst(QueryOperations.queryGetAll("JbaUserData"));
        Assert.assertEquals(user(), AssociationSemantics.getToOne(data, "user"));
        Assert.assertEquals("jane", PrimitiveAssociationSemantics.get(data, "login", String.class, null));
      }
    });
  }

  /**
   * Looks the user up again on each call rather than keeping an entity between transactions.
   */
  private static Entity user() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("jane");
      }
    });
  }

  /**
   * Opens the login page in a new, signed-out Browser and calls its login method. It returns true
   * only when the reply carries the wrong-credentials text.
   */
  private static boolean wrongCredentials(String login, String password) throws Exception {
    Browser browser = new Browser();
    browser.open("/login");
    return browser.event("LoggedOut.Login:methodCall_login", "__param__loginOrEmail", login, "__param__password", password, "__param__asGuest", "false")
        .contains("The username email or password you entered is incorrect");
  }
}
