/*
 * Starts the bundled web application in an embedded web server, or asks a running one to stop.
 * main picks the mode from the first argument. The stop path writes the key and the word "stop" to
 * a socket on the server port plus one. The start path launches the server, may open a browser,
 * and then hands the main thread to the Monitor on that same derived port. Both paths use the
 * port-plus-one rule and the "youtrack" default key, so a change to either must be made on both
 * sides.
 */
package jetbrains.charisma.standalone;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import jetbrains.mps.webr.standalone.runtime.WebApp;
import jetbrains.mps.webr.standalone.runtime.WebServer;
import jetbrains.mps.webr.webServer.runtime.remote.BrowserUtil;
import jetbrains.mps.webr.webServer.runtime.remote.CantOpenBrowserException;

import org.apache.commons.lang.StringUtils;
import org.mortbay.start.Monitor;

public class CharismaStandalone {

  private static int DEFAULT_PORT = 8080;
  private static String DEFAULT_KEY = "youtrack";

  private CharismaStandalone() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length <= 0) {
      System.out.println("Usage: youtrack.jar <port>");
      System.out.println("       youtrack.jar stop <port> [host]");
      return;
    }
    initEnv();
    if ("stop".equalsIgnoreCase(args[0])) {
      stop(args);
    } else {
      int serverPort = startServer(args);
      startMonitor(serverPort);
    }
  }

  /**
   * Returns args[i] when it exists and def otherwise, so missing optional arguments never index
   * past the array.
   */
  private static String get(String[] args, int i, String def) {
    return args.length > i ? args[i] : def;
  }

  private static void stop(String[] args) throws Exception {
    String key = System.getProperty("STOP.KEY", DEFAULT_KEY);
    int serverPort;
    String host;
    // A number after "stop" is the server port and the next argument is the host. Without a
    // number, that argument is the host and the port is 8080. For example, "stop 9000 box" sends
    // to box:9001, and "stop box" sends to box:8081.
    try {
      serverPort = Integer.parseInt(args[1]);
      host = get(args, 2, "127.0.0.1");
    } catch (Exception e) {
      serverPort = DEFAULT_PORT;
      host = get(args, 1, "127.0.0.1");
    }
    Socket s = new Socket(InetAddress.getByName(host), getMonitorPort(serverPort));
    OutputStream out = s.getOutputStream();
    // The running monitor compares the first line with its STOP.KEY, so the same key property must
    // be set on both sides.
    out.write((key + "\r\n" + "stop" + "\r\n").getBytes());
    out.flush();
    s.close();
  }

  private static int startServer(String[] args) throws Exception {
    int port;
    String configFile;
    // main guarantees args[0] exists. "8081 conf.xml" gives port 8081 and config conf.xml.
    // "conf.xml" alone fails to parse, so the port becomes 8080 and conf.xml is the config.
    try {
      port = Integer.parseInt(args[0]);
      configFile = get(args, 1, null);
    } catch (Exception e) {
      port = DEFAULT_PORT;
      configFile = get(args, 0, null);
    }

    WebApp webApp = new WebApp(WebApp.getJarPath(CharismaStandalone.class));
    String systemCatalinaBase = System.getProperty("catalina.base");
    // If catalina.base is unset or empty, the app gets the user's home directory as its base.
    webApp.getWac().setAttribute("catalina.base", StringUtils.isEmpty(systemCatalinaBase) ? System.getProperty("user.home") : systemCatalinaBase);
    final WebServer server = new WebServer(port, configFile);
    server.addApp(webApp);

    // Registered before start so that ending the JVM, including through the monitor, stops the
    // server.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        server.stop();
      }
    });


    server.start();
    // Boolean.getBoolean reads a system property, so passing
    // -Djetbrains.youtrack.disableBrowser=true skips this step. A browser that cannot open is only
    // logged.
    if (!Boolean.getBoolean("jetbrains.youtrack.disableBrowser")) {
      try {
        BrowserUtil.launchBrowser(server.getLocalBrowserURL(webApp));
      } catch (CantOpenBrowserException e) {
        WebServer.log.warn(e, e);
      }
    }
    return port;
  }

  private static int getMonitorPort(int serverPort) {
    return serverPort + 1;
  }

  private static void startMonitor(int serverPort) {
    // Fills STOP.PORT and STOP.KEY only when they are unset or empty, so values passed with -D
    // take precedence over the derived port and default key.
    if (StringUtils.isEmpty(System.getProperty("STOP.PORT"))) {
      System.setProperty("STOP.PORT", getMonitorPort(serverPort) + "");
    }
    if (StringUtils.isEmpty(System.getProperty("STOP.KEY"))) {
      System.setProperty("STOP.KEY", DEFAULT_KEY);
    }
    Monitor.monitor();
  }

  private static void initEnv() {
    // Set first, before any server code runs, so AWT use never needs a display.
    System.setProperty("java.awt.headless", "true");
  }
}
