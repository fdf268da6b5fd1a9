package jetbrains.charisma.openid.web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import standins.OpenIdProviderStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OpenID provider list and a login round trip through a provider stand-in on loopback,
 * which the setting jetbrains.youtrack.openIdProvider names.
 */
public class OpenIdLoginTest {
  private static OpenIdProviderStandIn provider;

  @BeforeClass
  public static void start() throws Exception {
    provider = new OpenIdProviderStandIn();
    provider.addIdentity("jane", "jane@openid.example", "Jane", "Roe");
    provider.start(0);
    System.setProperty("jetbrains.youtrack.openIdProvider", provider.getIdentity("jane"));
    ProgramServer.startWithBeans();
  }

  @AfterClass
  public static void stop() {
    provider.stop();
  }

  /**
   * The administrator enables OpenID on its screen, which lists the provider. A visitor's login
   * page then offers it; its button sends the browser to the provider, which approves and sends
   * it back: the program verifies the answer and imports the user with the provider's email and
   * names, banned as the licence gives it no seat, so the visitor is back on the login page.
   * Behind that, with the user unbanned raw, the same round trip signs the visitor in.
   */
  @Test
  public void aVisitorSignsInThroughTheProvider() throws Exception {
    Browser root = Browser.signIn("root", "root");
    // root's first page keeps the program's address (the provider returns to it)
    Assert.assertEquals(302, root.get("/rootGo").getResponseCode());
    root.open("/openIdIntegrationSettings");
    String enabled = root.event("SmartAdmin.OpenIdIntegrationSettings.OpenIdSettings.enableOpenIdIntegration:click", "SmartAdmin.OpenIdIntegrationSettings.OpenIdSettings.enableOpenIdIntegration", "true");
    Assert.assertTrue(enabled, enabled.contains("openid.png"));

    Browser visitor = new Browser();
    Assert.assertTrue(roundTrip(visitor).endsWith("/login"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity data = QueryOperations.getFirst(QueryOperations.queryGetAll("OpenIdUserData"));
        Assert.assertEquals(provider.getIdentity("jane"), PrimitiveAssociationSemantics.get(data, "openId", String.class, null));
        Entity user = AssociationSemantics.getToOne(data, "user");
        Assert.assertEquals("jane@openid.example", PrimitiveAssociationSemantics.get(user, "email", String.class, null));
        Assert.assertEquals("Jane Roe", PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
        Assert.assertTrue(PrimitiveAssociationSemantics.get(user, "banned", Boolean.class, null));
        PrimitiveAssociationSemantics.set(user, "banned", false, Boolean.class);
      }
    });
    visitor = new Browser();
    Assert.assertFalse(roundTrip(visitor).endsWith("/login"));
    String dashboard = visitor.open("/dashboard");
    Assert.assertTrue(dashboard.contains("Jane Roe"));
  }

  /**
   * A provider of the first OpenID version, enabled on the administrator's screen, shows as an icon
   * link in the login form's OpenID panel: clicking it sends the visitor to the provider.
   */
  @Test
  public void aFirstVersionProviderLinkSendsTheVisitorToTheProvider() throws Exception {
    OpenIdProvidersContainer providers = (OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer");
    OpenIdProvider v1 = new OpenIdProvider();
    v1.setId(1);
    v1.setProviderUri(provider.getIdentity("jane"));
    v1.setIconClassPathUri("images/openid.png");
    providers.setProviders(Arrays.asList(providers.get_v2().get(0), v1));
    Browser root = Browser.signIn("root", "root");
    root.open("/openIdIntegrationSettings");
    String enabled = root.event("SmartAdmin.OpenIdIntegrationSettings.OpenIdSettings.enableOpenIdIntegration:click", "SmartAdmin.OpenIdIntegrationSettings.OpenIdSettings.enableOpenIdIntegration", "true");
    Matcher checkbox = Pattern.compile("name=\"([^\"]*)\" cn=\"([^\"]*provider1)\" p0=\"1\"").matcher(enabled);
    Assert.assertTrue(enabled, checkbox.find());
    root.event(checkbox.group(2) + ":click", HtmlComponentUtil.COMPONENT_PARAMS, "1", checkbox.group(1), "true");

    Browser visitor = new Browser();
    String page = visitor.open("/login");
    Matcher link = Pattern.compile("cn=\"([^\"]*openId_v1)\" p0=\"1\"").matcher(page);
    Assert.assertTrue(page, link.find());
    String commands = visitor.event(link.group(1) + ":click", HtmlComponentUtil.COMPONENT_PARAMS, "1");
    Assert.assertTrue(commands, commands.contains("http://127.0.0.1:" + provider.getPort() + "/op?"));
  }

  /**
   * Clicks the provider's button on the login page, follows the provider's redirects back to the
   * program and returns where the program then sends the browser.
   */
  private static String roundTrip(Browser browser) throws Exception {
    String page = browser.open("/login");
    Matcher button = Pattern.compile("id=\"id_([^\"]*openId_v2)\"").matcher(page);
    Assert.assertTrue(page, button.find());
    String commands = browser.event(button.group(1) + ":click");
    Matcher redirect = Pattern.compile("(http://127\\.0\\.0\\.1:" + provider.getPort() + "/op\\?[^\"]*)\"").matcher(commands);
    Assert.assertTrue(commands, redirect.find());
    HttpURLConnection approval = (HttpURLConnection) new URL(redirect.group(1).replace("\\/", "/")).openConnection();
    approval.setInstanceFollowRedirects(false);
    Assert.assertEquals(302, approval.getResponseCode());
    URL back = new URL(approval.getHeaderField("Location"));
    HttpURLConnection returned = browser.get(back.getFile());
    Assert.assertEquals(302, returned.getResponseCode());
    return returned.getHeaderField("Location");
  }
}
