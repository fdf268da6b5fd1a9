package jetbrains.charisma.standalone;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

import webr.framework.controller.WebLocalScope;

/**
 * Starts the program once for the test class (each runs in a JVM of its own), as its start command
 * does, on a free loopback port with a fresh data folder.
 */
public final class ProgramServer {
  private static int port;

  private ProgramServer() {
  }

  /**
   * The program's start stops at the licence check; this start begins behind it: the
   * configuration in behind-licence-check/ is loaded after the program's.
   */
  public static synchronized void startBehindLicenceCheck() throws Exception {
    if (port == 0) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      URL overrides = ProgramServer.class.getClassLoader().getResource("behind-licence-check/");
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{overrides}, loader));
      try {
        port();
      } finally {
        Thread.currentThread().setContextClassLoader(loader);
      }
    }
  }

  /**
   * Starts behind the licence check and binds the calling thread to the web application's beans,
   * as the program's background jobs do.
   */
  public static void startWithBeans() throws Exception {
    startBehindLicenceCheck();
    get("/").getResponseCode();
    WebLocalScope.setLocalBeanContainer(WebLocalScope.CONTAINERS.values().iterator().next());
  }

  public static synchronized int port() throws Exception {
    if (port == 0) {
      int free = freePort();
      File data = new File("target/test-data");
      deleteTree(data);
      System.setProperty("catalina.base", data.getAbsolutePath());
      System.setProperty("org.mortbay.jetty.webapp.parentLoaderPriority", "true");
      System.setProperty("jetbrains.youtrack.disableBrowser", "true");
      CharismaStandalone.main(new String[]{String.valueOf(free)});
      port = free;
    }
    return port;
  }

  public static HttpURLConnection get(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  /**
   * A port whose next port (the stop monitor's) is free too.
   */
  private static int freePort() throws IOException {
    while (true) {
      try (ServerSocket socket = new ServerSocket(0)) {
        int candidate = socket.getLocalPort();
        try (ServerSocket monitor = new ServerSocket(candidate + 1)) {
          return candidate;
        } catch (IOException busy) {
          // try another one
        }
      }
    }
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
