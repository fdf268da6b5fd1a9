/*
 * Starts the program inside the test JVM at most once, tracked by the static port field. Each
 * entry point checks that port is 0, and start sets it only after CharismaStandalone.main returns,
 * so a failed start leaves it 0. The start variants differ only in which test configuration
 * folders are put on a context class loader layered over the current one while the program starts.
 * get builds loopback connections that do not follow redirects and calls port(), so a request made
 * before any explicit start starts the program without the test configurations.
 */
package jetbrains.charisma.standalone;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Base64;

import webr.framework.controller.WebLocalScope;

/**
 * Starts the program once for the test class (each runs in a JVM of its own), as its start command
 * does, on a free loopback port with a fresh data folder.
 */
public final class ProgramServer {
  /**
   * The Basic Authorization header value for user root with password root, shared by every
   * signed-in request in the tests.
   */
  public static final String ROOT = "Basic " + Base64.getEncoder().encodeToString("root:root".getBytes());
  /**
   * Zero until a start completes; once it is non-zero, every later start call does nothing.
   */
  private static int port;
  /**
   * The address the program is being started on, which setup stores (SetUpBehindLicenceCheck).
   */
  static String baseUrl;

  private ProgramServer() {
  }

  /**
   * Tries start as the tests do: {@code ProgramServer <port> [<data folder>]} serves the program
   * behind the licence check (data under target/try-data unless a folder is named).
   */
  public static void main(String[] args) throws Exception {
    // The named data folder is used as it is, not emptied, so a second run on the same folder
    // reads what the first one made.
    start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "target/try-data"), "behind-licence-check/", "licence-gate-not-consulted/");
  }

  /**
   * The program's start stops at the licence check; this start begins behind it, as an installation
   * whose setup completed with a licence: the data folder holds what setup stores, the program's own
   * start runs on it, and each request begins behind the per-request licence gate.
   */
  public static synchronized void startBehindLicenceCheck() throws Exception {
    if (port == 0) {
      // Both configuration folders: the start begins behind the licence check, and the per-request
      // gate is not consulted.
      start(freePort(), fresh(), "behind-licence-check/", "licence-gate-not-consulted/");
    }
  }

  /**
   * As {@link #startBehindLicenceCheck()}, with the program's own per-request gate.
   */
  public static synchronized void startWithTheProgramsGate() throws Exception {
    if (port == 0) {
      // Only the licence-check folder, so the program's own per-request gate stays in force.
      start(freePort(), fresh(), "behind-licence-check/");
    }
  }

  /**
   * Starts behind the licence check and binds the calling thread to the web application's beans,
   * as the program's background jobs do.
   */
  public static void startWithBeans() throws Exception {
    startBehindLicenceCheck();
    get("/").getResponseCode();
    // A request is made first; the thread is then bound to the first entry of
    // WebLocalScope.CONTAINERS.
    WebLocalScope.setLocalBeanContainer(WebLocalScope.CONTAINERS.values().iterator().next());
  }

  /**
   * The program's own start on a fresh data folder.
   */
  public static synchronized int port() throws Exception {
    if (port == 0) {
      start(freePort(), fresh());
    }
    return port;
  }

  /**
   * Loads the given test configurations after the program's own.
   */
  private static void start(int free, File data, String... configurations) throws Exception {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    URL[] overrides = new URL[configurations.length];
    // Each configuration folder is looked up on this class's loader and becomes a URL of a loader
    // whose parent is the current context loader.
    for (int i = 0; i < configurations.length; i++) {
      overrides[i] = ProgramServer.class.getClassLoader().getResource(configurations[i]);
    }
    Thread.currentThread().setContextClassLoader(new URLClassLoader(overrides, loader));
    try {
      // The data folder becomes catalina.base; this property and the next two are set before the
      // program's main runs.
      System.setProperty("catalina.base", data.getAbsolutePath());
      System.setProperty("org.mortbay.jetty.webapp.parentLoaderPriority", "true");
      System.setProperty("jetbrains.youtrack.disableBrowser", "true");
      // Set before main, because the setup listener reads it during the start.
      baseUrl = "http://127.0.0.1:" + free;
      CharismaStandalone.main(new String[]{String.valueOf(free)});
      // Set only once main returns normally, so a start that throws can be tried again.
      port = free;
    } finally {
      // The previous context loader is restored whether or not the start threw.
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  private static File fresh() {
    // Every start inside the test JVM uses this same folder, emptied first.
    File data = new File("target/test-data");
    deleteTree(data);
    return data;
  }

  public static HttpURLConnection get(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
    // Redirects are not followed, so tests can assert the 302 or 303 status and its Location.
    connection.setInstanceFollowRedirects(false);
    return connection;
  }

  /**
   * A request signed in with basic credentials.
   */
  public static HttpURLConnection get(String path, String authorization) throws Exception {
    HttpURLConnection connection = get(path);
    connection.setRequestProperty("Authorization", authorization);
    return connection;
  }

  /**
   * A port whose next port (the stop monitor's) is free too.
   */
  static int freePort() throws IOException {
    // Asks the system for any free port, then checks that the port after it can be bound too; if
    // it cannot, both sockets close and the loop tries again. The port is only known to be free at
    // the moment of the check.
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

  static void deleteTree(File file) {
    // listFiles is null for a plain file or a missing path, which ends the recursion; the result
    // of delete is ignored.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
