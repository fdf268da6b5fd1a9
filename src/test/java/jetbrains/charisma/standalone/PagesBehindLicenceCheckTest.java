/*
 * Starts the program behind the licence check and stores project TRY with two issues. It then
 * records the answer to a root-signed issues feed as the program's first request, and only after
 * that binds the thread to the web beans. The tests then check pages, redirects, feeds and
 * classpath resources that need no signed-in user. The first feed's status and body are kept in
 * static fields during class set-up, because only then has no page been opened; the test method
 * only asserts them. The guest-ban test changes stored data shared by the class and undoes the
 * change in a finally block.
 */
package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.uri.hash.HashFileNameUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import webr.framework.controller.WebLocalScope;

/**
 * Pages, feeds and resources that answer without a user, behind the start-up licence check.
 */
public class PagesBehindLicenceCheckTest {
  /**
   * Status and body of the first feed request. They are captured in class set-up, so the test sees
   * them whatever order the tests run in.
   */
  private static int firstFeedStatus;
  private static String firstFeed;

  /**
   * The program's first request is a feed of project TRY's issues (stored raw), before any page
   * is opened.
   */
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
    // Binds this thread to the first registered bean container, so that the raw store below runs
    // against the program's beans.
    WebLocalScope.setLocalBeanContainer(WebLocalScope.CONTAINERS.values().iterator().next());
    RawIssues.store("Tried", "TRY", "First tried", "Second tried");
    // Signed in as root, with a query for project TRY; the plus stands for the space in the
    // form-encoded query.
    HttpURLConnection feed = ProgramServer.get("/_rss/issues?q=project:+TRY", ProgramServer.ROOT);
    firstFeedStatus = feed.getResponseCode();
    // A failed answer carries its body only on the error stream, so the stream read depends on the
    // status, and a failing assertion can print the body.
    firstFeed = FirstRunTest.read(firstFeedStatus == 200 ? feed.getInputStream() : feed.getErrorStream());
    // The program is already running, so this only requests the start page and binds the thread to
    // the web beans again.
    ProgramServer.startWithBeans();
  }

  /**
   * The base URL is stored as setup stores it, so feeds and pages that write global links answer
   * before anyone has opened the program's first page.
   */
  @Test
  public void firstRequestIsAFeedOfTheProjectsIssues() throws Exception {
    Assert.assertEquals(firstFeed, 200, firstFeedStatus);
    // The feed must list both stored issues, numbered from 1 in the order they were given to
    // RawIssues.store.
    Assert.assertTrue(firstFeed, firstFeed.contains("<title>TRY-1: First tried</title>") && firstFeed.contains("<title>TRY-2: Second tried</title>"));
  }

  @Test
  public void loginPageRendersItsForm() throws Exception {
    HttpURLConnection login = ProgramServer.get("/login");
    Assert.assertEquals(200, login.getResponseCode());
    String page = FirstRunTest.read(login.getInputStream());
    // The form posts to /afterLogin and has the login field and a password input.
    Assert.assertTrue(page, page.contains("action=\"/afterLogin\"") && page.contains("name=\"LoggedOut.Login.login\"") && page.contains("type=\"password\""));
    HttpURLConnection oldForm = ProgramServer.get("/LoginForm");
    // The older /LoginForm address is not served; it redirects to /login.
    Assert.assertEquals(302, oldForm.getResponseCode());
    Assert.assertTrue(oldForm.getHeaderField("Location"), oldForm.getHeaderField("Location").endsWith("/login"));
  }

  @Test
  public void logoutEndsTheSession() throws Exception {
    HttpURLConnection login = ProgramServer.get("/login");
    // Only the cookie's name=value pair is kept, so it can be sent back as the session of the
    // logout call.
    String session = login.getHeaderField("Set-Cookie").split(";")[0];
    HttpURLConnection logout = ProgramServer.get("/rest/userInternal/logout");
    logout.setRequestMethod("POST");
    logout.setRequestProperty("Cookie", session);
    logout.setDoOutput(true);
    // Closing the empty body sends the POST with no content.
    logout.getOutputStream().close();
    Assert.assertEquals(204, logout.getResponseCode());
    String renewed = logout.getHeaderField("Set-Cookie");
    // A 204 answer must set a new JSESSIONID; because it does not start with the old name=value
    // followed by a semicolon, the session id has changed.
    Assert.assertTrue(renewed, renewed.startsWith("JSESSIONID=") && !renewed.startsWith(session + ";"));
  }

  @Test
  public void anonymousCallersAreSentToLoginAndRefusedStoredFiles() throws Exception {
    HttpURLConnection issues = ProgramServer.get("/issues");
    Assert.assertEquals(302, issues.getResponseCode());
    Assert.assertTrue(issues.getHeaderField("Location"), issues.getHeaderField("Location").endsWith("/login"));
    // A stored-file path such as 1-1 is refused outright for an anonymous caller, not redirected
    // to login.
    Assert.assertEquals(403, ProgramServer.get("/_persistent/1-1").getResponseCode());
  }

  @Test
  public void registrationIsRefusedWhileSetupIsIncomplete() throws Exception {
    // Setup and new users both stop at the licence check, so the form refuses access.
    Assert.assertEquals(403, ProgramServer.get("/registerUserForm").getResponseCode());
  }

  @Test
  public void afterLoginReturnsOnlyToLocalPages() throws Exception {
    HttpURLConnection local = ProgramServer.get("/afterLogin?returnTo=/issues");
    Assert.assertEquals(302, local.getResponseCode());
    Assert.assertTrue(local.getHeaderField("Location"), local.getHeaderField("Location").endsWith("/issues"));
    // Both an absolute URL and a protocol-relative one name another host; the answer must still
    // redirect, but its target must not contain that host.
    for (String foreign : new String[]{"http://elsewhere.example/", "//elsewhere.example/"}) {
      HttpURLConnection away = ProgramServer.get("/afterLogin?returnTo=" + foreign);
      Assert.assertEquals(302, away.getResponseCode());
      Assert.assertFalse(away.getHeaderField("Location"), away.getHeaderField("Location").contains("elsewhere"));
    }
  }

  @Test
  public void exceptionPageRenders() throws Exception {
    HttpURLConnection exception = ProgramServer.get("/exception");
    Assert.assertEquals(200, exception.getResponseCode());
    String page = FirstRunTest.read(exception.getInputStream());
    Assert.assertTrue(page, page.contains("Oops! Something went wrong") && page.contains("Error.Exception.reportButton"));
  }

  /**
   * The prepared installation has a guest; the guest is banned (as the administrator does) for
   * this check, then let in again raw, as unbanning needs a licence.
   */
  @Test
  public void rssFeedsAskForBasicAuthWhenThereIsNoGuest() throws Exception {
    HttpURLConnection legacy = ProgramServer.get("/CharismaRss/issues");
    Assert.assertEquals(302, legacy.getResponseCode());
    // The legacy feed path is checked while the guest still exists, and redirects to /_rss/issues.
    Assert.assertTrue(legacy.getHeaderField("Location"), legacy.getHeaderField("Location").endsWith("/_rss/issues"));
    // With the guest banned, feed requests have no user to act as, so they must ask for Basic
    // credentials; the finally block restores the guest for the class's other tests.
    guestBanned(true);
    try {
      HttpURLConnection feed = ProgramServer.get("/_rss/issues");
      Assert.assertEquals(401, feed.getResponseCode());
      Assert.assertEquals("Basic realm=\"Charisma\"", feed.getHeaderField("WWW-Authenticate"));
    } finally {
      guestBanned(false);
    }
    // With the guest back, an unknown feed name answers 404.
    Assert.assertEquals(404, ProgramServer.get("/_rss/noSuchFeed").getResponseCode());
  }

  /**
   * Runs in one transaction. Banning goes through the security bean, as the administrator would do
   * it, while the ban is lifted by setting the guest's banned flag directly.
   */
  private static void guestBanned(final boolean banned) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (banned) {
          ((Security) ServiceLocator.getBean("security")).setGuestBanned(true);
        } else {
          PrimitiveAssociationSemantics.set(UserImpl.findUser("guest"), "banned", false, Boolean.class);
        }
      }
    });
  }

  /**
   * The comments feed of an issue that does not exist is an empty channel titled by the id asked.
   */
  @Test
  public void commentsFeedOfAMissingIssueIsEmpty() throws Exception {
    // Signed in as root; only TRY-1 and TRY-2 were stored, so TRY-99 does not exist.
    HttpURLConnection feed = ProgramServer.get("/_rss/issueComments?issueId=TRY-99", ProgramServer.ROOT);
    Assert.assertEquals(200, feed.getResponseCode());
    String xml = FirstRunTest.read(feed.getInputStream());
    Assert.assertTrue(xml, xml.contains("<title>Charisma - Comments to TRY-99</title>") && !(xml.contains("<item>")));
  }

  @Test
  public void openSearchDescriptionPointsAtTheIssueSearch() throws Exception {
    HttpURLConnection description = ProgramServer.get("/ytSearch");
    Assert.assertEquals(200, description.getResponseCode());
    Assert.assertTrue(description.getContentType(), description.getContentType().startsWith("text/xml"));
    String xml = FirstRunTest.read(description.getInputStream());
    // The description must hold the literal {searchTerms} placeholder in the issues search URL.
    Assert.assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<OpenSearchDescription") && xml.contains("/issues?q={searchTerms}\""));
  }

  @Test
  public void classpathResourcesAreServedOnlyUnderTheirHashedName() throws Exception {
    String resource = "jetbrains/charisma/main/messages_en_US.properties";
    // The plain resource path is refused with 403, while the name that
    // HashFileNameUtil.getHashPath gives for it serves the file.
    Assert.assertEquals(403, ProgramServer.get("/_classpath/" + resource).getResponseCode());
    HttpURLConnection hashed = ProgramServer.get("/_classpath/" + HashFileNameUtil.getHashPath(resource, false));
    Assert.assertEquals(200, hashed.getResponseCode());
    // The served body is checked to be the messages file by one of its keys; a file that does not
    // exist answers 404.
    Assert.assertTrue(FirstRunTest.read(hashed.getInputStream()).contains("Login.Login_or_Email_1="));
    Assert.assertEquals(404, ProgramServer.get("/_classpath/no/such/file.js").getResponseCode());
  }
}
