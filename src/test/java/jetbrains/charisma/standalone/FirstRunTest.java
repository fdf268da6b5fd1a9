package jetbrains.charisma.standalone;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FirstRunTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void rootRedirectsToRootGo() throws Exception {
    HttpURLConnection root = ProgramServer.get("/");
    Assert.assertEquals(302, root.getResponseCode());
    Assert.assertTrue(root.getHeaderField("Location"), root.getHeaderField("Location").endsWith("/rootGo"));
  }

  /**
   * The error and notice pages render in their layout.
   */
  @Test
  public void errorPagesRenderInTheirLayout() throws Exception {
    String[][] pages = {{"/notFound", "This page was not found"}, {"/accessDenied", "You have no permissions to view this page"},
        {"/badRequest", "malformed URL"}, {"/unauthorized", "You should authorize before accessing this page"},
        {"/maintenanceInProgress", "Maintenance is in progress"}, {"/unsupportedBrowser", "Unsupported Browser"}};
    for (String[] page : pages) {
      HttpURLConnection connection = ProgramServer.get(page[0]);
      Assert.assertEquals(page[0], 200, connection.getResponseCode());
      String html = read(connection.getInputStream());
      Assert.assertTrue(html, html.contains("<html") && html.contains("class=\"errorPage") && html.contains(page[1]));
    }
  }

  /**
   * The back link or button of an error page sends the browser one page back.
   */
  @Test
  public void errorPagesBackLinkGoesBack() throws Exception {
    String[] pages = {"Unauthorized", "NotFound", "AccessDenied", "BadRequest", "MaintenanceInProgress"};
    for (String page : pages) {
      Browser browser = new Browser();
      browser.open("/" + Character.toLowerCase(page.charAt(0)) + page.substring(1));
      String commands = browser.event("Error." + page + ".back:click");
      Assert.assertTrue(page + commands, commands.contains("window.history.back();"));
    }
  }

  public static String read(InputStream in) {
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
