/*
 * Picks a free port and starts WebServerProcess in a child JVM on the test's own class path, with
 * its output written to target/dev-server.log. It polls the port until it answers 503, then runs
 * WebServerStopper and expects the child to exit within 30 seconds.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The development web server process serves the web application of the given folder and
 * class path on the given port (the program's start stops at its licence check, so it answers
 * 503, as the product start does), and the stopper stops it through its management port.
 */
public class WebServerProcessTest {
  @Test
  public void theStopperStopsTheDevelopmentServer() throws Exception {
    int port;
    // Port 0 makes the system choose a free port. The socket is closed before the child starts so
    // that the child can bind the same port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String classpath = System.getProperty("java.class.path");
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dcatalina.base=" + new File("target/dev-server-data").getAbsolutePath(),
        "-cp", classpath, WebServerProcess.class.getName(), "target/classes", classpath, String.valueOf(port), WebServerProcess.EMPTY, "false", "jetbrains/charisma/main/log4j.xml")
        .redirectErrorStream(true).redirectOutput(new File("target/dev-server.log")).start();
    try {
      int status = 0;
      // Polls every 500 ms for up to 60 s. An IOException while the server is not yet listening
      // leaves status unchanged, and the loop tries again.
      for (long deadline = System.currentTimeMillis() + 60000; status != 503 && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
        try {
          status = ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
        } catch (java.io.IOException notYet) {
        }
      }
      Assert.assertEquals(503, status);
      WebServerStopper.main(new String[0]);
      Assert.assertTrue(server.waitFor(30, TimeUnit.SECONDS));
    } finally {
      // destroy runs in finally, so the child is ended even after a failed assertion and does not
      // keep the port.
      server.destroy();
    }
  }
}
