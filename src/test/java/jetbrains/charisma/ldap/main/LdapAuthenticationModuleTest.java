/*
 * Starts an in-memory LDAP directory holding one person entry on a loopback port chosen by the
 * system, boots the program with its beans, and stores enabled LDAP settings that point at that
 * directory, all once for the class. The tests then try sign-in two ways. Through the
 * authentication module and the web pages, the missing licence stops everything. Through the
 * module's static helpers ldapLogin, getUserInfo and removeLoginPrefix, which bind and search
 * directly, sign-in works. Every test shares the static directory and url, so start runs first and
 * stop shuts the listener down after the last test.
 */
package jetbrains.charisma.ldap.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Scanner;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.directory.DirContext;

import jetbrains.charisma.authentication.AuthenticationManager;
import jetbrains.charisma.authentication.IAuthenticationModule;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP sign-in, against an in-memory directory on a free loopback port, with the program's
 * LDAP settings entity saved as the settings page saves it (fields set, session flushed).
 */
public class LdapAuthenticationModuleTest {
  /**
   * The tests bind the login jdoe with this format and succeed with the password secret, which
   * only the entry uid=jdoe,ou=people,dc=example,dc=com holds; the login nobody, for which no
   * entry exists, fails the bind.
   */
  private static final String FORMAT_DN = "uid=$login$,ou=people,dc=example,dc=com";
  /**
   * The expected error message quotes this filter with the login put in place of $login$, for
   * example (uid=nobody) for the login nobody.
   */
  private static final String LOGIN_QUERY = "(uid=$login$)";
  /**
   * Created in start and shut down in stop; url holds the port read after listening began,
   * followed by the base DN.
   */
  private static InMemoryDirectoryServer directory;
  private static String url;

  @BeforeClass
  public static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system pick a free port, which is read back after startListening.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    // With no schema, entries are not checked against object-class rules, so the person entry may
    // carry sAMAccountName, which inetOrgPerson does not define.
    config.setSchema(null);
    directory = new InMemoryDirectoryServer(config);
    // A parent entry must exist before its children, so the base is added first, then ou=people,
    // then the person.
    directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    // The two mail values back the check that every mail is returned, in this order; userPassword
    // is what a bind as this DN is checked against.
    directory.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "sAMAccountName: jdoe", "cn: Jane Doe", "sn: Doe", "mail: jane@example.com", "mail: jdoe@example.com", "userPassword: secret");
    directory.startListening();
    // Built only after startListening, because the chosen port is known only once the server
    // listens.
    url = "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com";
    // The program must be running before saveSettings, which looks up the settings bean and runs a
    // transaction.
    ProgramServer.startWithBeans();
    saveSettings(url);
  }

  @AfterClass
  public static void stop() {
    if (directory != null) {
      directory.shutDown(true);
    }
  }

  /**
   * Writes the settings in one transaction the way the settings page does: enabled through the
   * persistent class's setter, the three text fields directly, then a flush of the current
   * session.
   */
  private static void saveSettings(final String url) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity settings = (Entity) ServiceLocator.getBean("ldapServerSettings");
        ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "LdapServerSettings")).setEnabled(true, settings);
        PrimitiveAssociationSemantics.set(settings, "url", url, String.class);
        PrimitiveAssociationSemantics.set(settings, "formatDN", FORMAT_DN, String.class);
        PrimitiveAssociationSemantics.set(settings, "loginQuery", LOGIN_QUERY, String.class);
        // Writes the pending changes while still inside the transaction, so later transactions in
        // other tests read the saved values.
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }

  /**
   * The module as the AuthenticationManager holds it. LDAP sign-in is a licensed feature, so
   * with no licence the saved, enabled settings read as disabled and the module refuses before
   * binding: no user is found or created even for the right password.
   */
  @Test
  public void signInStopsAtTheLicence() throws Exception {
    // authModules is private to AuthenticationManager, so reflection is used to reach the very
    // module instances the manager holds.
    Field field = AuthenticationManager.class.getDeclaredField("authModules");
    field.setAccessible(true);
    IAuthenticationModule ldapModule = null;
    // Keeps the last LdapAuthenticationModule in the list; if there is none, ldapModule stays null
    // and the assertNotNull below fails.
    for (IAuthenticationModule module : (List<IAuthenticationModule>) field.get(ServiceLocator.getBean("authenticationManager"))) {
      if (module instanceof LdapAuthenticationModule) {
        ldapModule = module;
      }
    }
    final IAuthenticationModule module = ldapModule;
    Assert.assertNotNull(module);
    Assert.assertTrue(_Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        Entity settings = (Entity) ServiceLocator.getBean("ldapServerSettings");
        // The two reads are meant to differ: enabled() goes through the persistent class and
        // answers false without a licence, while the raw stored field is still true from
        // saveSettings.
        Assert.assertFalse(((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "LdapServerSettings")).enabled(settings));
        Assert.assertTrue(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null));
        // A null result is the refusal; the right password is used, so the refusal can only come
        // from the disabled state.
        return module.authenticate(new LoginContext("jdoe", "secret")) == null;
      }
    }));
  }

  /**
   * Through the pages: the LDAP settings screen is held by the same licence flag (403 for root),
   * and a directory account signing in on the login page is refused as wrong credentials, so no
   * account is made or matched.
   */
  @Test
  public void theSettingsScreenAndTheLoginPageStopAtTheLicence() throws Exception {
    // Fetched as root, so the 403 comes from the licence flag and not from the user's rights.
    HttpURLConnection settings = ProgramServer.get("/ldapAuthenticationSettings", ProgramServer.ROOT);
    Assert.assertEquals(403, settings.getResponseCode());
    // The \A delimiter makes the Scanner return the whole error body as one token.
    Assert.assertTrue(new Scanner(settings.getErrorStream(), "UTF-8").useDelimiter("\\A").next().contains("No access to [LdapAuthenticationSettings]"));
    Browser browser = new Browser();
    browser.open("/login");
    // Fires the login page's login method call with the parameters the page sends; the returned
    // command text carries the message shown to the user.
    String commands = browser.event("LoggedOut.Login:methodCall_login", "__param__loginOrEmail", "jdoe", "__param__password", "secret", "__param__asGuest", "false");
    Assert.assertTrue(commands, commands.contains("The username email or password you entered is incorrect"));
    // No user named jdoe exists afterwards, so the refused sign-in created no account.
    Assert.assertNull(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return jetbrains.charisma.persistence.user.UserImpl.findUser("jdoe");
      }
    }));
  }

  /**
   * The bind and lookup the module (and the settings test dialog) run with the saved
   * settings: the login is bound through formatDN (a domain prefix is kept for the bind and
   * dropped for the query), the user found by the login query (or the account-name filter when
   * none is set), all mails and the cn returned; the
   * dialog reports the name and the first mail.
   */
  @Test
  public void bindsAndFindsTheUserByTheConfiguredFilter() throws Exception {
    // Binds as jdoe with the right password; the returned context is used for every search below
    // and closed in finally.
    DirContext ctx = LdapAuthenticationModule.ldapLogin(url, FORMAT_DN, "jdoe", "secret");
    try {
      // The Java literal is CORP\jdoe; removeLoginPrefix strips the domain part to leave jdoe,
      // which matches uid=jdoe under the login query.
      UserInfo info = LdapAuthenticationModule.getUserInfo(ctx, LOGIN_QUERY, LdapAuthenticationModule.removeLoginPrefix("CORP\\jdoe"));
      Assert.assertEquals("Jane Doe", info.fullName());
      // String.valueOf on the collection gives its list form, so this also checks the order of the
      // two mail values.
      Assert.assertEquals("[jane@example.com, jdoe@example.com]", String.valueOf(info.emails()));
      // The dialog text is built from the full name and the first mail of the same UserInfo.
      Assert.assertEquals("Successfuly connected to LDAP Full name Jane Doe email jane@example.com", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestLdapSettingsDialog_TemplateController.Successfuly_connected_to_LDAP_Full_name_{0}_email_{1}", info.fullName(), info.emails().iterator().next()));
      // with no login query the account-name filter is used
      Assert.assertEquals("Jane Doe", LdapAuthenticationModule.getUserInfo(ctx, "", "jdoe").fullName());
      // an unknown login (or one that would widen the filter) finds no one
      for (String login : new String[]{"nobody", "*"}) {
        // The message quotes the filter with the login put in as given: (uid=nobody) for nobody
        // and (uid=*) for *, with no user found either way.
        try {
          LdapAuthenticationModule.getUserInfo(ctx, LOGIN_QUERY, login);
          // Reached only if a user was found, and the failure names the login that matched.
          Assert.fail(login);
        } catch (RuntimeException e) {
          Assert.assertEquals("No user found by query (uid=" + login + ") Skip authentication", e.getMessage());
        }
      }
    } finally {
      ctx.close();
    }
  }

  /**
   * A wrong password or an unknown user is refused by the bind, and an unreachable server
   * gives a communication error (which the module logs and the dialog shows).
   */
  @Test
  public void wrongPasswordUnknownUserAndUnreachableServerAreRefused() throws Exception {
    // A wrong password on an existing DN, and a DN with no entry, must both fail the bind with
    // AuthenticationException; close runs only if a bind succeeds when it should not.
    for (String[] credentials : new String[][]{{"jdoe", "wrong"}, {"nobody", "secret"}}) {
      try {
        LdapAuthenticationModule.ldapLogin(url, FORMAT_DN, credentials[0], credentials[1]).close();
        Assert.fail(credentials[0]);
      } catch (AuthenticationException expected) {
      }
    }
    // A port is taken from the system and its socket closed at once, leaving a loopback port with
    // nothing listening on it.
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    try {
      // The connection itself fails before any bind, so the error is CommunicationException rather
      // than AuthenticationException.
      LdapAuthenticationModule.ldapLogin("ldap://127.0.0.1:" + closedPort, FORMAT_DN, "jdoe", "secret").close();
      Assert.fail();
    } catch (CommunicationException expected) {
    }
  }

  /**
   * An empty URL, login or password is refused with its message before any connection (an
   * empty password would otherwise be an anonymous bind that succeeds).
   */
  @Test
  public void requiredSettingsAreRefused() {
    // Each row holds URL, login, password and the expected message; only one value is empty per
    // row, so each message belongs to a single field.
    String[][] cases = {{"", "jdoe", "secret", "LDAP server URL is required"}, {url, "", "secret", "Login is required"}, {url, "jdoe", "", "Password is required"}};
    for (final String[] c : cases) {
      // The refusal comes as ConstraintsValidationException, whose first cause carries the display
      // message; any other outcome is turned into a string, so a failing assertion shows what
      // happened.
      String message = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          try {
            LdapAuthenticationModule.ldapLogin(c[0], FORMAT_DN, c[1], c[2]);
            return "accepted";
          } catch (ConstraintsValidationException e) {
            return e.getCauses().iterator().next().getDisplayMessage();
          } catch (Exception e) {
            return e.toString();
          }
        }
      });
      Assert.assertEquals(c[3], message);
    }
  }
}
