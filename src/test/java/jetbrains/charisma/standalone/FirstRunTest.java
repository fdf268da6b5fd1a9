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

  @Test
  public void errorPagesRenderInTheirLayout() throws Exception {
    HttpURLConnection notFound = ProgramServer.get("/notFound");
    Assert.assertEquals(200, notFound.getResponseCode());
    String page = read(notFound.getInputStream());
    Assert.assertTrue(page, page.contains("<html") && page.contains("This page was not found"));
    HttpURLConnection accessDenied = ProgramServer.get("/accessDenied");
    Assert.assertEquals(200, accessDenied.getResponseCode());
    page = read(accessDenied.getInputStream());
    Assert.assertTrue(page, page.contains("<html") && page.contains("You have no permissions to view this page"));
  }

  static String read(InputStream in) {
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }
}
