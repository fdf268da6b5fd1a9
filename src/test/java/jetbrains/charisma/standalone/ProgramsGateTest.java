/*
 * Starts the program with only the licence-check configuration, so the program's own per-request
 * gate applies. It then requests the dashboard as root and anonymously, and checks where each is
 * redirected.
 */
package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own per-request gate: while the licence answers an error, a signed-in administrator
 * is sent to SetUp and anyone else to the login page.
 */
public class ProgramsGateTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithTheProgramsGate();
  }

  @Test
  public void signedInUsersAreSentToSetUpOrLogin() throws Exception {
    // Root, the administrator, is redirected to /setUp.
    HttpURLConnection root = ProgramServer.get("/dashboard", ProgramServer.ROOT);
    Assert.assertEquals(302, root.getResponseCode());
    Assert.assertTrue(root.getHeaderField("Location"), root.getHeaderField("Location").endsWith("/setUp"));
    HttpURLConnection anonymous = ProgramServer.get("/dashboard");
    Assert.assertEquals(302, anonymous.getResponseCode());
    Assert.assertTrue(anonymous.getHeaderField("Location"), anonymous.getHeaderField("Location").contains("/login"));
  }
}
