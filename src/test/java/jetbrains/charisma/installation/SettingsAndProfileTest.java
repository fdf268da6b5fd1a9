/*
 * Drives the running program over HTTP the way browsers and REST clients would, with a GreenMail
 * SMTP server on loopback catching the letters it sends. start() sets the header property first,
 * starts the mail server on a free port, starts the program, and stores jane; a second transaction
 * then unbans her and sets her password. Browser keeps a signed-in session for opening pages and
 * firing UI events, while send() makes root's REST calls with basic credentials. mailServer() must
 * run before anything sends mail, so the mail tests call it themselves. The mail server lives for
 * the whole class and is stopped in stop().
 */
package jetbrains.charisma.installation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.RestSettings;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP, the settings page and self-registration stand behind the licence (shown once each);
 * the settings go through the administration REST API and the jobs the settings page would call.
 * jane (unbanned, stored as an imported user) edits her own profile and restores her password
 * through a letter to a mail server on loopback.
 */
public class SettingsAndProfileTest {
  /**
   * Shared by all tests; its SMTP port is known only after it starts, so the settings read the
   * port from it.
   */
  private static GreenMail mail;

  @BeforeClass
  public static void start() throws Exception {
    // lets the test send the Origin header as a browser does
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    // Port 0 with dynamicPort lets GreenMail pick a free port, and getSmtp().getPort() later
    // reports the one it chose.
    mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserImpl.constructor("jane", true);
      }
    });
    // Runs after the transaction that created jane has committed, so findUser finds the saved
    // user. Her hashed password is set to her login so the tests can sign in with both as "jane".
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("jane"), "banned", false, Boolean.class);
        PrimitiveAssociationSemantics.setHashed(UserImpl.findUser("jane"), "password", "jane");
      }
    });
  }

  @AfterClass
  public static void stop() {
    // Stops the mail server once every test in the class has run.
    mail.stop();
  }

  /**
   * The settings page needs the free licence it offers, which does not ship, so it fails;
   * the base URL, mail and jabber settings are set through the REST API and read back, and the
   * origins allowed by the settings page's REST section are answered in REST responses. jane may
   * not change settings.
   */
  @Test
  public void settingsGoThroughTheAdministrationRest() throws Exception {
    Browser root = Browser.signIn("root", "root");
    // The settings page answers with a redirect to the internal error page instead of rendering.
    Assert.assertTrue(root.get("/settings").getHeaderField("Location").endsWith("/_InternalErrorThrow"));

    // The base URL is URL-encoded in the query string; the next assertion reads it straight from
    // the notificationsConfig bean in a transaction.
    Assert.assertEquals(200, send("POST", "/rest/admin/setup?baseUrl=" + "http%3A%2F%2Ftracker.example.com", null).getResponseCode());
    Assert.assertEquals("http://tracker.example.com", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
      }
    }));
    // disabling keeps the server given when enabled
    Assert.assertEquals(200, send("POST", "/rest/admin/setup/jabber", "<jabber enabled=\"true\"><server>jabber.example.com</server><port>5222</port><login>tracker</login><password>x</password></jabber>").getResponseCode());
    Assert.assertEquals(200, send("POST", "/rest/admin/setup/jabber", "<jabber enabled=\"false\"/>").getResponseCode());
    // The read-back shows enabled as false but keeps the server, port and login from the first
    // post; the checked prefix stops before any password.
    assertContains(rest(root, "/rest/admin/setup/jabber"), "<jabber enabled=\"false\"><server>jabber.example.com</server><port>5222</port><login>tracker</login>");
    mailServer();
    // The email settings read back as enabled, with the loopback host and the port the mail server
    // took.
    assertContains(rest(root, "/rest/admin/setup/email"), "<email enabled=\"true\"><host>127.0.0.1</host><port>" + mail.getSmtp().getPort() + "</port>");

    // the settings page's save of its REST section
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((RestSettings) ServiceLocator.getBean("restSettings")).setAllowedOrigins(Arrays.asList("http://board.example.com"));
      }
    });
    // The connection from ProgramServer.get has not been sent yet, so the Origin header set next
    // still goes out; the request happens when a header is first read.
    HttpURLConnection cors = ProgramServer.get("/rest/admin/setup/email", ProgramServer.ROOT);
    cors.setRequestProperty("Origin", "http://board.example.com");
    // An allowed origin is echoed back in Access-Control-Allow-Origin.
    Assert.assertEquals("http://board.example.com", cors.getHeaderField("Access-Control-Allow-Origin"));
    HttpURLConnection other = ProgramServer.get("/rest/admin/setup/email", ProgramServer.ROOT);
    other.setRequestProperty("Origin", "http://elsewhere.example.com");
    // An origin not in the allowed list gets no such header at all.
    Assert.assertNull(other.getHeaderField("Access-Control-Allow-Origin"));

    // jane's own signed-in session is refused with 403 on the admin endpoint.
    Assert.assertEquals(403, Browser.signIn("jane", "jane").post("/rest/admin/setup?baseUrl=x", "").getResponseCode());
  }

  /**
   * Jane edits her name, e-mail and jabber and changes her password on her profile;
   * root's saved search and tag made through the REST API are listed on his. The profile's restore
   * button sends her a letter whose link opens the change password page, where a new password is
   * set.
   */
  @Test
  public void profileIsEditedAndThePasswordChangedAndRestored() throws Exception {
    mailServer();
    Browser jane = Browser.signIn("jane", "jane");
    jane.open("/user/jane");
    // Saves the profile form through a UI event whose trailing arguments are pairs of field id and
    // value; the answer must carry the confirmation text.
    assertContains(jane.event("User.User.tabs.gst.saveButton:click", "User.User.tabs.gst.fullNameText", "Jane Doe", "User.User.tabs.gst.emailText", "jane@example.com", "User.User.tabs.gst.jabberText", "jane@jabber.example.com", "User.User.tabs.gst.loginDisplay", "jane"), "User profile updated");
    // The REST view of the current user shows the new name and e-mail; the jabber value is checked
    // on the profile page instead.
    assertContains(rest(jane, "/rest/user/current"), "<user login=\"jane\" email=\"jane@example.com\" fullName=\"Jane Doe\"/>");
    assertContains(jane.open("/user/jane"), "value=\"jane@jabber.example.com\"");

    jane.event("User.User.tabs.gst.changePassword:click");
    String dialog = "User.User.ChangePasswordDialog";
    // The dialog's update call takes the old password and the new one twice. Signing in again with
    // the new password proves it took effect, and that new session replaces the old one.
    jane.event(dialog + ":methodCall_updateNewPassword", dialog + ".oldPassword", "jane", dialog + ".newPassword1", "secret1", dialog + ".newPassword2", "secret1");
    jane = Browser.signIn("jane", "secret1");

    // a reporter makes no saved searches: root's are counted on his profile
    Browser root = Browser.signIn("root", "root");
    // Counts are taken before and after, so the checks do not depend on searches or tags root
    // already has.
    String before = root.open("/user/root");
    // Each PUT creates a named search or tag for root and answers 201.
    Assert.assertEquals(201, send("PUT", "/rest/user/search/Mine?q=for%3A+me", null).getResponseCode());
    Assert.assertEquals(201, send("PUT", "/rest/user/tag/Later", null).getResponseCode());
    String after = root.open("/user/root");
    Assert.assertEquals(count(before, "Saved Searches") + 1, count(after, "Saved Searches"));
    Assert.assertEquals(count(before, "Tags") + 1, count(after, "Tags"));

    jane.open("/user/jane");
    // The restore button lives in the change-password dialog, so the dialog is opened first.
    jane.event("User.User.tabs.gst.changePassword:click");
    assertContains(jane.event(dialog + ".restorePassword:click"), "Password restore instructions sent to your email");
    // Waits up to five seconds for one letter.
    Assert.assertTrue(mail.waitForIncomingEmail(5000, 1));
    MimeMessage letter = mail.getReceivedMessages()[0];
    // Strips any display name around the address, so both "Name <addr>" and a bare address compare
    // as just the address.
    Assert.assertEquals("jane@example.com", letter.getAllRecipients()[0].toString().replaceAll(".*<|>.*", ""));
    // The body is quoted-printable HTML. Soft line breaks are removed first, then "=3D" becomes
    // "=" and "&amp;" becomes "&"; doing the breaks first keeps a decoded "=" at a line end from
    // being dropped. The link runs up to the first quote or tag.
    Matcher link = Pattern.compile("(/changePassword\\?user=[^\"<]+)").matcher(GreenMailUtil.getBody(letter).replace("=\r\n", "").replace("=3D", "=").replace("&amp;", "&"));
    Assert.assertTrue(GreenMailUtil.getBody(letter), link.find());
    // A browser with no session, like a visitor following the letter's link.
    Browser anyone = new Browser();
    String form = anyone.open(link.group(1));
    // The form's component path is read from the save button's cn attribute, because the event
    // names below are built from it.
    Matcher page = Pattern.compile("cn=\"([^\"]*)\\.saveChangedPassword\"").matcher(form);
    Assert.assertTrue(form, page.find());
    String path = page.group(1);
    // Saving answers with a redirect to the root page; signing in with the new password then
    // proves it was stored.
    assertContains(anyone.event(path + ".saveChangedPassword:click", path + ".password", "secret2", path + ".confirmPassword", "secret2"), "Webr.Event.redirect(\"/\");");
    Browser.signIn("jane", "secret2");
  }

  /**
   * Root uploads a picture in his profile's avatar dialog and saves the profile; the page then
   * shows it from the store, which serves it back as a 60 by 60 image. jane may not open his
   * profile.
   */
  @Test
  public void avatarIsUploadedAndServedBack() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An 80 by 80 PNG, larger than the 60-pixel-wide image the store serves back.
    ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", png);
    Browser root = Browser.signIn("root", "root");
    root.open("/user/root");
    // The avatar dialog and its upload tab must be open before the file input takes the file.
    root.event("User.User.tabs.gst.avatar.uploadFile:click");
    root.event("User.User.tabs.gst.sad.uploadTab:click");
    String panel = "User.User.tabs.gst.sad.uploadPanel.avatarFileInput";
    // The upload answers with a preview under /uploadedFiles/; the OK button and the profile save
    // then keep it.
    assertContains(root.eventWithFile(panel + ":change", panel, "me.png", png.toByteArray()), "<img src=\"/uploadedFiles/");
    root.event("User.User.tabs.gst.sad.okButton:click");
    root.event("User.User.tabs.gst.saveButton:click", "User.User.tabs.gst.fullNameText", "root", "User.User.tabs.gst.emailText", "root@example.com", "User.User.tabs.gst.loginDisplay", "root");
    // The saved avatar is served under /_persistent with the file's name; the "&amp;" in the HTML
    // attribute is decoded before fetching.
    Matcher avatar = Pattern.compile("<img src=\"(/_persistent/me\\.png[^\"]*)\"[^>]*class=\"avatar\"").matcher(root.open("/user/root"));
    Assert.assertTrue(avatar.find());
    HttpURLConnection image = root.get(avatar.group(1).replace("&amp;", "&"));
    Assert.assertEquals(200, image.getResponseCode());
    // The stored image comes back scaled to 60 pixels wide.
    Assert.assertEquals(60, ImageIO.read(image.getInputStream()).getWidth());

    // jane is refused root's profile page.
    Assert.assertEquals(403, Browser.signIn("jane", "jane").get("/user/root").getResponseCode());
  }

  /**
   * Self-registration needs a free seat, which no licence gives: the page is refused.
   */
  @Test
  public void registrationIsRefusedWithoutALicence() throws Exception {
    // A fresh browser with no session asks for the registration form.
    Assert.assertEquals(403, new Browser().get("/registerUserForm").getResponseCode());
  }

  /** Points the program's mail at the server on loopback, through the REST API, and applies it. */
  private static void mailServer() throws Exception {
    // Plain SMTP to the mail server's port, with the sender address the letters will come from.
    String settings = "<email enabled=\"true\"><host>127.0.0.1</host><port>" + mail.getSmtp().getPort() + "</port><secure>false</secure><from>tracker@example.com</from></email>";
    Assert.assertEquals(200, send("POST", "/rest/admin/setup/email", settings).getResponseCode());
    // Ends with a setup post, the same call the settings test makes; the restore letter is matched
    // only on its link's path, so the host in the base URL does not matter.
    Assert.assertEquals(200, send("POST", "/rest/admin/setup?baseUrl=" + "http%3A%2F%2Ftracker.example.com", null).getResponseCode());
  }

  /** The number the profile's sidebar shows after the title. */
  private static int count(String page, String title) {
    // Matches the title, a span and a number in parentheses; for example ">Tags <span
    // class=\"n\">(2)" gives 2. The test fails if the title is missing.
    Matcher number = Pattern.compile(">\\s*" + title + " <span[^>]*>\\((\\d+)\\)").matcher(page);
    Assert.assertTrue(title, number.find());
    return Integer.parseInt(number.group(1));
  }

  private static void assertContains(String text, String part) {
    Assert.assertTrue(text, text.contains(part));
  }

  /** A REST request of root with basic credentials, with an XML body if given. */
  private static HttpURLConnection send(String method, String path, String body) throws Exception {
    // The connection is not sent yet, so the method and body can still be set; the request goes
    // out when the body is written or when the caller reads the response.
    HttpURLConnection connection = ProgramServer.get(path, ProgramServer.ROOT);
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setRequestProperty("Content-Type", "application/xml");
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
    }
    return connection;
  }

  /**
   * Fails with the path as the message unless the answer is 200, then returns the body.
   */
  private static String rest(Browser browser, String path) throws Exception {
    HttpURLConnection connection = browser.get(path);
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  /**
   * Reads to the end of the stream, closes it, and decodes the bytes as UTF-8.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return new String(out.toByteArray(), "UTF-8");
  }
}
