/*
 * Checks what root sees once signed in, across repeated and reordered page visits. The class
 * starts the program once, after writing a banner file and pointing the banner property at it.
 * Browser.signIn gives a client whose later calls share one signed-in session (logout and expiry
 * act on it), while ProgramServer.get with ProgramServer.ROOT sends credentials on every request.
 * Redirects are not followed, so tests read 302 codes and Location headers, and the expiry test
 * reaches into the Jetty context behind a session to make its session manager scavenge every
 * second.
 */
package jetbrains.charisma.standalone;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.session.WebrSessionListenerImpl;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.HashSessionManager;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A signed-in user's pages behind the licence check: root signs in through the login
 * page or with basic credentials and moves between the pages in any order, repeatedly.
 */
public class SignedInPagesTest {
  @BeforeClass
  public static void start() throws Exception {
    // Written before the program starts, so the property set next already names an existing file;
    // the markup written here is exactly what the dashboard test looks for.
    File banner = new File("target/banner.html");
    Files.write(banner.toPath(), "<div class=\"banner\">Upgrade tonight</div>".getBytes("UTF-8"));
    System.setProperty("jetbrains.youtrack.banner.path", banner.getAbsolutePath());
    ProgramServer.startWithBeans();
  }

  @Test
  public void rootSignsInThroughTheLoginPageAndMovesBetweenPages() throws Exception {
    Browser root = Browser.signIn("root", "root");
    HttpURLConnection rootGo = root.get("/rootGo");
    Assert.assertEquals(302, rootGo.getResponseCode());
    // Location is absolute, so only its ending is compared.
    Assert.assertTrue(rootGo.getHeaderField("Location"), rootGo.getHeaderField("Location").endsWith("/dashboard"));
    // Three rounds show the pages render the same on every visit within one session, not only on
    // the first.
    for (int round = 0; round < 3; round++) {
      String dashboard = root.open("/dashboard");
      // The page itself is the assertion message, so a failure prints the whole HTML.
      Assert.assertTrue(dashboard, dashboard.contains("class=\"header\"") && dashboard.contains("\"user\": {\"name\": \"root\"}")
          && dashboard.contains("menuLeft['issues']") && dashboard.contains("menuLeft['adminMenu']")
          && dashboard.contains("<div class=\"banner\">Upgrade tonight</div>") && dashboard.contains("Assigned to me"));
      Assert.assertTrue(root.open("/projects").contains("<title>Projects"));
      Assert.assertTrue(root.open("/users").contains("<title>Users"));
    }
  }

  @Test
  public void basicCredentialsSignInEachRequest() throws Exception {
    for (int round = 0; round < 3; round++) {
      for (String page : new String[]{"/users", "/dashboard", "/projects"}) {
        Assert.assertEquals(page, 200, ProgramServer.get(page, ProgramServer.ROOT).getResponseCode());
      }
      // refused and failing requests leave the request thread as they found it
      Assert.assertEquals(403, ProgramServer.get("/issues", ProgramServer.ROOT).getResponseCode());
      // Settings answers with a redirect, not 403; pagesTheLicenceHoldsAreRefused shows where it
      // points.
      Assert.assertEquals(302, ProgramServer.get("/settings", ProgramServer.ROOT).getResponseCode());
    }
  }

  /**
   * The header hands its main menu items to parseJSON as a JSON array, an empty one when none is
   * visible.
   */
  @Test
  public void headerMenuItemsAreAJsonArray() throws Exception {
    String dashboard = Browser.signIn("root", "root").open("/dashboard");
    // The array is a JSON string inside a JavaScript string literal, hence the escaped quotes.
    Assert.assertTrue(dashboard, dashboard.contains("menuLeft['pluged'] = jQuery.parseJSON(\"[]\");"));
  }

  /**
   * The issue pages need a licence that enables the tracker, and the settings page the free licence
   * it offers to switch to: neither ships, so both are refused.
   */
  @Test
  public void pagesTheLicenceHoldsAreRefused() throws Exception {
    Browser root = Browser.signIn("root", "root");
    HttpURLConnection issues = root.get("/issues");
    Assert.assertEquals(403, issues.getResponseCode());
    // For an error status HttpURLConnection gives the body through getErrorStream, not
    // getInputStream.
    Assert.assertTrue(FirstRunTest.read(issues.getErrorStream()).contains("No access to [Issues]"));
    HttpURLConnection settings = root.get("/settings");
    Assert.assertTrue(settings.getHeaderField("Location"), settings.getHeaderField("Location").endsWith("/_InternalErrorThrow"));
  }

  @Test
  public void logoutEndsTheSession() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/users");
    Assert.assertEquals(204, root.post("/rest/userInternal/logout", "").getResponseCode());
    HttpURLConnection users = root.get("/users");
    // The same client is now sent to the login page, so the session ended on the server side.
    Assert.assertEquals(302, users.getResponseCode());
    Assert.assertTrue(users.getHeaderField("Location"), users.getHeaderField("Location").endsWith("/login"));
  }

  /**
   * A signed-in session left idle past its timeout (a second here, the web server's session
   * scavenger looking every second) is torn down by the program, its windows and principal with it.
   */
  @Test
  public void expiredSessionIsTornDown() throws Exception {
    WebrSessionListenerImpl sessions = WebrSessionListenerImpl.getInstance();
    // Sessions left by earlier tests are noted first; removing them from the later copy must leave
    // exactly the one signIn made.
    List<HttpSession> others = sessions.getCopiedSessions();
    Browser.signIn("root", "root").open("/users");
    List<HttpSession> made = new ArrayList<HttpSession>(sessions.getCopiedSessions());
    made.removeAll(others);
    Assert.assertEquals(1, made.size());
    HttpSession session = made.get(0);
    // A one-second timeout and a one-second scavenge period let expiry happen well within the poll
    // below.
    session.setMaxInactiveInterval(1);
    ((HashSessionManager) ((Context) ((ContextHandler.SContext) session.getServletContext()).getContextHandler()).getSessionHandler().getSessionManager()).setScavengePeriod(1);
    // Polls at most 100 times 100 ms, about ten seconds, stopping as soon as the listener no
    // longer knows the id.
    for (int i = 0; i < 100 && sessions.getSession(session.getId()) != null; i++) {
      Thread.sleep(100);
    }
    Assert.assertNull(sessions.getSession(session.getId()));
  }
}
