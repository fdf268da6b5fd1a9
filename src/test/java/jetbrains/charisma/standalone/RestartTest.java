/*
 * Launches ProgramServer's main in a child JVM on a chosen port and data folder, and waits until
 * root can read its current user. It makes a saved search and a tag over REST, stops the program
 * with its stop command and checks the exit code and the log. It then starts a second JVM on the
 * same port and folder and reads both back. Each child JVM writes its output to a log file of its
 * own, which is searched for start-up lines afterwards.
 */
package jetbrains.charisma.standalone;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The program started in a JVM of its own (ProgramServer's main, behind the licence check)
 * on a data folder, stopped with its stop command, and started again on the same folder: the
 * start-up (its migrations included) runs both times, the stop ends the JVM cleanly, and what was
 * made over HTTP before is read back after.
 */
public class RestartTest {
  /**
   * Every call is signed in as root.
   */
  private static final String ROOT = ProgramServer.ROOT;

  @Test
  public void dataMadeBeforeAStopIsReadAfterARestart() throws Exception {
    File data = new File("target/restart-data");
    // Emptied only before the first start; the second start must find the data the first one left.
    ProgramServer.deleteTree(data);
    // The port and the one after it, used by the stop monitor, are kept for both starts.
    int port = ProgramServer.freePort();
    File firstLog = new File("target/restart-1.log");
    Process first = java(firstLog, "jetbrains.charisma.standalone.ProgramServer", String.valueOf(port), data.getAbsolutePath());
    try {
      awaitStart(port, first);
      // The query is URL-encoded, because a raw # would end the path of the URL.
      Assert.assertEquals(201, call(port, "PUT", "/rest/user/search/Kept?q=" + java.net.URLEncoder.encode("#Unresolved", "UTF-8")));
      Assert.assertEquals(201, call(port, "PUT", "/rest/user/tag/kept"));
    } finally {
      stop(port, first);
    }
    // Exit value 0 needs the stop command to end the JVM on its own; stop fails the test if the
    // JVM had to be killed.
    Assert.assertEquals(0, first.exitValue());
    String log = new String(Files.readAllBytes(firstLog.toPath()), "UTF-8");
    // The log must show that the migrations ran and that the start completed.
    Assert.assertTrue(log.contains("Apply refactoring") && log.contains("YouTrack init complete"));
    Assert.assertFalse(log.contains("Can't stop server"));

    File secondLog = new File("target/restart-2.log");
    Process second = java(secondLog, "jetbrains.charisma.standalone.ProgramServer", String.valueOf(port), data.getAbsolutePath());
    try {
      awaitStart(port, second);
      Assert.assertEquals(200, call(port, "GET", "/rest/user/search/Kept"));
      Assert.assertEquals(200, call(port, "GET", "/rest/user/tag/kept"));
      // A tag that was never made answers 404, so the 200 answers above come from stored data and
      // not from any name being accepted.
      Assert.assertEquals(404, call(port, "GET", "/rest/user/tag/lost"));
    } finally {
      stop(port, second);
    }
    Assert.assertTrue(new String(Files.readAllBytes(secondLog.toPath()), "UTF-8").contains("YouTrack init complete"));
  }

  private static Process java(File log, String... arguments) throws IOException {
    // Three leading slots for the java binary, -cp and the class path of this JVM, followed by the
    // arguments in order.
    String[] command = new String[arguments.length + 3];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    System.arraycopy(arguments, 0, command, 3, arguments.length);
    // Output and errors go to the same log file, which is overwritten on each launch.
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
  }

  private static void awaitStart(int port, Process process) throws Exception {
    // Polls every 100 ms, up to 600 times (about a minute), and stops early if the child JVM
    // exits; a refused connection means the program is not listening yet.
    for (int i = 0; i < 600 && process.isAlive(); i++) {
      try {
        if (call(port, "GET", "/rest/user/current") == 200) {
          return;
        }
      } catch (IOException notYet) {
        // not listening yet
      }
      Thread.sleep(100);
    }
    Assert.fail("the program did not start on port " + port);
  }

  /**
   * The program's stop command, then the JVM's end.
   */
  private static void stop(int port, Process process) throws Exception {
    // The stop command runs in a JVM of its own with its own log; both it and the program must end
    // within 60 seconds.
    Process stop = java(new File("target/restart-stop.log"), "jetbrains.charisma.standalone.CharismaStandalone", "stop", String.valueOf(port));
    Assert.assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
    if (!(process.waitFor(60, TimeUnit.SECONDS))) {
      process.destroyForcibly();
      Assert.fail("the program did not stop");
    }
  }

  private static int call(int port, String method, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", ROOT);
    connection.setRequestProperty("Accept", "application/xml");
    return connection.getResponseCode();
  }
}
