/*
 * Opens the login page, takes its session cookie and the window's event handler URL from the
 * answer, and posts login-form events to that URL as the page's script would. The helper post
 * checks that each answer is a 200 XML command list and returns its text. A second test posts a
 * heart-beat event for a window without any session cookie and expects a delayed reload command.
 * ProgramServer starts the program once for the class, before either test runs.
 */
package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page events: the layout gives the page its window's handler URL, and the events the page's
 * script sends there reach the page's handlers.
 */
public class PageEventsTest {
  /**
   * A form-encoded event as the page's script posts it: the login form's login method, called with
   * the login nobody, a wrong password and no guest sign-in.
   */
  private static final String WRONG_LOGIN = "event_=LoggedOut.Login%3AmethodCall_login&__param__loginOrEmail=nobody&__param__password=wrong&__param__asGuest=false";

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void loginFormEventAnswersTheLoginError() throws Exception {
    HttpURLConnection login = ProgramServer.get("/login");
    // Keeps only the cookie's name=value pair, e.g. JSESSIONID=abc from JSESSIONID=abc; Path=/, so
    // that later posts act in the session of the rendered page.
    String session = login.getHeaderField("Set-Cookie").split(";")[0];
    String page = FirstRunTest.read(login.getInputStream());
    // Captures the handler path with its numeric window id, e.g. /_events?window_id=3, which is
    // posted to below; if the script line is missing, the assertion prints the whole page.
    Matcher handler = Pattern.compile("Webr\\.Event\\.handlerUrl = \"(/_events\\?window_id=\\d+)\"").matcher(page);
    Assert.assertTrue(page, handler.find());

    // no user can exist behind the licence check, so any credentials are wrong
    String error = "highlight(\"The username email or password you entered is incorrect\")";
    String commands = post(handler.group(1), session, WRONG_LOGIN);
    // The error must highlight both the login field and the password field, and the answer must be
    // a command list.
    Assert.assertTrue(commands, commands.startsWith("<commands>")
        && commands.contains("\"LoggedOut.Login.login\")." + error) && commands.contains("\"LoggedOut.Login.password\")." + error));

    // without its window the event has no anonymous page behind it, so it is sent to the login page
    commands = post("/_events", session, WRONG_LOGIN);
    // The same event without a window id, in the same session, must be answered by a redirect to
    // the login page.
    Assert.assertTrue(commands, commands.contains("Webr.Event.redirect(\"/login\");"));
  }

  @Test
  public void eventOfAWindowTheSessionLostReloadsThePage() throws Exception {
    // e.g. the heart beat of a page left open while its session ended
    String commands = post("/_events?window_id=1", null, "event_=_heart_beat");
    // No cookie is sent, so window 1 belongs to no session the program knows.
    Assert.assertTrue(commands, commands.contains("Webr.event.ResponseServerEventListener.reloadDelayed("));
  }

  /**
   * Posts the form as the page's script does, and returns the commands the program answers.
   */
  private static String post(String path, String session, String form) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path);
    connection.setRequestMethod("POST");
    // A null session posts without a cookie, as a page whose session has ended would.
    if (session != null) {
      connection.setRequestProperty("Cookie", session);
    }
    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    connection.setDoOutput(true);
    // The body is written and not closed; reading the response code next completes the request.
    connection.getOutputStream().write(form.getBytes("UTF-8"));
    Assert.assertEquals(200, connection.getResponseCode());
    // The program must answer events with an XML command list, not an HTML page.
    Assert.assertTrue(connection.getContentType(), connection.getContentType().startsWith("text/xml"));
    return FirstRunTest.read(connection.getInputStream());
  }
}
