/*
 * Starts the program behind its licence check and requests /dashboard once for each of four
 * Authorization headers: credentials whose password contains a colon, a decoded value without a
 * colon, text that is not Base64, and a non-Basic scheme. Every request must answer 302 with a
 * Location ending in /login. Each header is also the assertion message, so a failure names its
 * case.
 */
package jetbrains.mps.webr.userManagement.runtime;

import java.net.HttpURLConnection;
import java.util.Base64;

import jetbrains.charisma.standalone.ProgramServer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Basic credentials sent with a request are read and tried by the program's security request
 * processor; behind the licence check no user holds a seat, so none is accepted, and a malformed
 * or other header is ignored: the request goes on to the login page.
 */
public class BasicAuthenticationTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void credentialsThatLogNobodyInLeadToLogin() throws Exception {
    String[] headers = {
      "Basic " + Base64.getEncoder().encodeToString("root:pass:word".getBytes("UTF-8")),
      "Basic " + Base64.getEncoder().encodeToString("no colon".getBytes("UTF-8")),
      "Basic !!!",
      "Bearer abc"};
    for (String header : headers) {
      HttpURLConnection page = ProgramServer.get("/dashboard");
      page.setRequestProperty("Authorization", header);
      Assert.assertEquals(header, 302, page.getResponseCode());
      Assert.assertTrue(header, page.getHeaderField("Location").endsWith("/login"));
    }
  }
}
