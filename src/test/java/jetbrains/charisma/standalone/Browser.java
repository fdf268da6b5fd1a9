package jetbrains.charisma.standalone;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;

/**
 * A browser session against the started program: its cookie, the window of the page it opened last
 * (whose script sends page events to Webr.Event.handlerUrl), sign-in through the login page. Test
 * helper.
 */
public class Browser {
  private static final Pattern HANDLER = Pattern.compile("Webr\\.Event\\.handlerUrl = \"(/_events\\?window_id=\\d+)\"");
  private String cookie;
  private String handlerUrl;

  /**
   * Signs in through the login page and its login event, as the page's script does.
   */
  public static Browser signIn(String login, String password) throws Exception {
    Browser browser = new Browser();
    browser.open("/login");
    String commands = browser.event("LoggedOut.Login:methodCall_login", "__param__loginOrEmail", login, "__param__password", password, "__param__asGuest", "false");
    // the page's script then submits the login form
    Assert.assertTrue(commands, commands.contains("loginForm.submit();"));
    Assert.assertEquals(302, browser.post("/afterLogin", "LoggedOut.Login.login=" + URLEncoder.encode(login, "UTF-8")).getResponseCode());
    return browser;
  }

  /**
   * GET in this session; keeps the session cookie the program sets.
   */
  public HttpURLConnection get(String path) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    connection.getResponseCode();
    keepCookie(connection);
    return connection;
  }

  /**
   * POST of an url-encoded form in this session.
   */
  public HttpURLConnection post(String path, String form) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path);
    connection.setRequestMethod("POST");
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    connection.setDoOutput(true);
    connection.getOutputStream().write(form.getBytes("UTF-8"));
    connection.getResponseCode();
    keepCookie(connection);
    return connection;
  }

  /**
   * Opens a page that must render (200); its window receives the events sent next.
   */
  public String open(String path) throws Exception {
    HttpURLConnection connection = get(path);
    Assert.assertEquals(path + " " + connection.getHeaderField("Location"), 200, connection.getResponseCode());
    String page = FirstRunTest.read(connection.getInputStream());
    Matcher handler = HANDLER.matcher(page);
    if (handler.find()) {
      handlerUrl = handler.group(1);
    }
    return page;
  }

  /**
   * Sends a page event of the opened page's window (name and value pairs after the event's name) and
   * returns the commands the program answers.
   */
  public String event(String eventName, String... parameters) throws Exception {
    StringBuilder form = new StringBuilder("event_=").append(URLEncoder.encode(eventName, "UTF-8"));
    for (int i = 0; i < parameters.length; i += 2) {
      form.append('&').append(URLEncoder.encode(parameters[i], "UTF-8")).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
    }
    HttpURLConnection connection = ProgramServer.get(handlerUrl);
    connection.setRequestMethod("POST");
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    connection.setDoOutput(true);
    connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
    Assert.assertEquals(200, connection.getResponseCode());
    keepCookie(connection);
    return FirstRunTest.read(connection.getInputStream());
  }

  /**
   * Sends a page event as a multipart form carrying a file (under the field's name), as the page's
   * upload script does, and returns the commands the program answers.
   */
  public String eventWithFile(String eventName, String fileField, String fileName, byte[] content, String... parameters) throws Exception {
    ByteArrayOutputStream form = new ByteArrayOutputStream();
    String[] fields = new String[parameters.length + 2];
    fields[0] = "event_";
    fields[1] = eventName;
    System.arraycopy(parameters, 0, fields, 2, parameters.length);
    for (int i = 0; i < fields.length; i += 2) {
      form.write(("--XX\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
    }
    form.write(("--XX\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
    form.write(content);
    form.write("\r\n--XX--\r\n".getBytes("UTF-8"));
    HttpURLConnection connection = ProgramServer.get(handlerUrl);
    connection.setRequestMethod("POST");
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
    connection.setDoOutput(true);
    connection.getOutputStream().write(form.toByteArray());
    Assert.assertEquals(200, connection.getResponseCode());
    keepCookie(connection);
    return FirstRunTest.read(connection.getInputStream());
  }

  private void keepCookie(HttpURLConnection connection) {
    List<String> set = connection.getHeaderFields().get("Set-Cookie");
    for (String one : set == null ? Collections.<String>emptyList() : set) {
      if (one.startsWith("JSESSIONID=")) {
        cookie = one.split(";")[0];
      }
    }
  }
}
