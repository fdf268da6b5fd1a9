package jetbrains.mps.webr.runtime.rest;

import java.net.HttpURLConnection;
import java.util.Scanner;

import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * B20, the legacy REST entry "/rest2" for an anonymous caller behind the start-up licence check.
 * The main version registers no legacy resource factory (the API was replaced by /rest), so the
 * rest2 processor claims the path, in any case, and answers with its XML "not found" error.
 */
public class Rest2Test {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void legacyResourcesAreNotFound() throws Exception {
    for (String path : new String[]{"/rest2/project/all", "/REST2/user/current", "/rest2/issue/byid/NOPE-1"}) {
      HttpURLConnection get = ProgramServer.get(path);
      Assert.assertEquals(path, 404, get.getResponseCode());
      Assert.assertTrue(path, get.getContentType().startsWith("text/xml"));
      Assert.assertEquals("<error>REST resource was not found.</error>", read(get).trim().replaceAll("^<\\?xml[^>]*>\\s*", ""));
    }
    HttpURLConnection put = ProgramServer.get("/rest2/issue/execute?method=PUT");
    put.setRequestMethod("POST");
    Assert.assertEquals(404, put.getResponseCode());
  }

  private static String read(HttpURLConnection connection) throws Exception {
    return new Scanner(connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
  }
}
