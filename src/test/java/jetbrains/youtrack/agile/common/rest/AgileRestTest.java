package jetbrains.youtrack.agile.common.rest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * B12, the boards' REST API behind the licence check: no user can sign in, so the calls end at
 * the sign-in check or at the lookup of what they name.
 */
public class AgileRestTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  private static String error(HttpURLConnection connection) {
    InputStream in = connection.getErrorStream();
    return in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
  }

  /**
   * The board list sends the reader to sign in; a board that does not exist is not found, before
   * any sign-in check.
   */
  @Test
  public void boardsNeedASignedInUser() throws Exception {
    HttpURLConnection boards = ProgramServer.get("/rest/agile/agiles");
    Assert.assertEquals(307, boards.getResponseCode());
    Assert.assertTrue(boards.getHeaderField("Location"), boards.getHeaderField("Location").endsWith("/login"));
    Assert.assertEquals(404, ProgramServer.get("/rest/agile/NoSuchBoard/sprint/Sprint%201/board").getResponseCode());
  }

  /**
   * A project's board settings need the right to read its issues; a sprint is looked up by its
   * id first.
   */
  @Test
  public void projectBoardSettingsNeedReadRights() throws Exception {
    HttpURLConnection settings = ProgramServer.get("/rest/admin/project/NOPE/agile");
    Assert.assertEquals(403, settings.getResponseCode());
    Assert.assertTrue(error(settings).contains("<error>You do not have rights to read issues</error>"));
    HttpURLConnection sprint = ProgramServer.get("/rest/admin/project/NOPE/agile/sprint/x");
    Assert.assertEquals(404, sprint.getResponseCode());
    Assert.assertTrue(error(sprint).contains("<error>There is no sprint with id x</error>"));
  }
}
