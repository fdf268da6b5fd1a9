package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;

import org.junit.Assert;
import org.junit.Test;

public class StartTest {
  @Test
  public void rootRedirectsToRootGo() throws Exception {
    HttpURLConnection connection = ProgramServer.get("/");
    Assert.assertEquals(302, connection.getResponseCode());
    Assert.assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location").endsWith("/rootGo"));
  }
}
