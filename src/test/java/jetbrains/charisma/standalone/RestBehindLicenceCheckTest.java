/*
 * Starts the program behind the licence check and makes single REST calls without a session,
 * checking each answer's status and a piece of its body. Error bodies are read from the error
 * stream, because HttpURLConnection gives no input stream for a 4xx answer. The data folder is
 * emptied when the program starts, so the issue and commit named here do not exist.
 */
package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST calls without a user, behind the start-up licence check: the answers come from the REST
 * runtime's filters and exception mappers.
 */
public class RestBehindLicenceCheckTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  /**
   * Without credentials a call acts as guest, and calls for signed-in users are refused.
   */
  @Test
  public void anonymousCallsAreRefused() throws Exception {
    HttpURLConnection projects = ProgramServer.get("/rest/project/issues");
    // This call needs a signed-in user, so the guest gets 401 with an XML error body.
    Assert.assertEquals(401, projects.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(projects.getErrorStream()).contains("<error>You have no access to this resource. Try to log in.</error>"));
  }

  @Test
  public void anUnknownApiKeyIsForbidden() throws Exception {
    HttpURLConnection projects = ProgramServer.get("/rest/project/all?apiKey=noSuchKey");
    // A key that names no user is refused with 403 instead of being treated as a guest call.
    Assert.assertEquals(403, projects.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(projects.getErrorStream()).contains("Unknown api key"));
  }

  @Test
  public void anUnknownIssueInThePathIsNotFound() throws Exception {
    HttpURLConnection issue = ProgramServer.get("/rest/issue/NOPE-1");
    Assert.assertEquals(404, issue.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(issue.getErrorStream()).contains("<error>Issue not found.</error>"));
  }

  @Test
  public void anUnknownCommitLeadsToTheCommitNotFoundPage() throws Exception {
    HttpURLConnection check = ProgramServer.get("/rest/gitHub/checkCommit?issueId=NOPE-1&sha=abc123");
    // The commit check answers 303 with a relative Location; that Location is requested next and
    // must render the not-found page.
    Assert.assertEquals(303, check.getResponseCode());
    String location = check.getHeaderField("Location");
    Assert.assertEquals("/commitNotFound?issueId=NOPE-1&sha=abc123", location);
    HttpURLConnection page = ProgramServer.get(location);
    Assert.assertEquals(200, page.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(page.getInputStream()).contains("No github commit found"));
  }

  @Test
  public void signInServerSettingsAreReadAnonymously() throws Exception {
    HttpURLConnection ring = ProgramServer.get("/rest/ring");
    // XML is asked for, so that the settings can be matched as elements and attributes.
    ring.setRequestProperty("Accept", "application/xml");
    Assert.assertEquals(200, ring.getResponseCode());
    String xml = FirstRunTest.read(ring.getInputStream());
    // The settings must show a program that is not hosted and uses English.
    Assert.assertTrue(xml, xml.contains("<ring isYoutrackHosted=\"false\"") && xml.contains("<l10nConfig lang=\"en\"/>"));
  }

  @Test
  public void translationsAreRefusedWhileCustomTranslationsAreOff() throws Exception {
    HttpURLConnection translations = ProgramServer.get("/rest/translations/de/common/1");
    // A translations path is refused with 400 while custom translations are off.
    Assert.assertEquals(400, translations.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(translations.getErrorStream()).contains("Custom translations are not enabled"));
  }
}
