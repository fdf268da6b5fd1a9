/*
 * Runs a Jetty server with one web application and lets another process control it. main parses
 * the command line, constructs the process and calls start. start configures log4j, starts a
 * ManagerServer for remote control, builds a WebrWebAppContext whose class loader receives the
 * extra classpath, starts Jetty and may open a browser. The ManagerServer calls stop, kill and
 * reload: stop shuts Jetty down, kill exits the JVM, and reload restarts the context with a new
 * class loader over the same URLs.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.webapp.WebAppClassLoader;
import org.mortbay.jetty.webapp.WebAppContext;

public class WebServerProcess {
  /**
   * Argument value standing for no context path or no denied-loggers file.
   */
  public static final String EMPTY = "empty";
  public static final String SHUTDOWN_MONITOR_FILE = "$$$shutdown$$$";
  public static final String RELOAD_MONITOR_FILE = "$$$reload$$$";

  private static final String SERVICE_LOCATOR_CLASS = "jetbrains.springframework.configuration.runtime.ServiceLocator";

  /**
   * Static and assigned only in initLogger, so it stays null until start has run; stop, kill,
   * reload and the shutdown hook all use it.
   */
  public static Log log;

  private String webAppPath;
  private List<String> webAppClasspath;
  private Server server;
  private WebAppContext wac = null;
  private int port;
  private String contextPath;
  private boolean openInBrowser;
  private ManagerServer webServerManager;
  private String deniedLoggersFile;
  private String log4jURL;
  private String openPath;
  private String browser;

  public WebServerProcess(String webAppPath, String[] webAppClasspath, int port, String contextPath, boolean openInBrowser, String log4jURL, String deniedLoggersFile, String openPath, String browser) {
    this.webAppPath = webAppPath;
    this.webAppClasspath = Arrays.asList(webAppClasspath);
    this.port = port;
    this.contextPath = contextPath;
    this.openInBrowser = openInBrowser;
    this.log4jURL = log4jURL;
    this.browser = browser;
    this.deniedLoggersFile = deniedLoggersFile;
    // Without an explicit path the browser URL is built from localhost, the port and the context
    // path.
    this.openPath = openPath != null ? openPath : ("http://localhost:" + this.port + "/" + this.contextPath);

    server = new Server(this.port);
    // Raises the header buffer of the first connector to 10240 bytes so requests with larger
    // headers fit.
    server.getServer().getConnectors()[0].setHeaderBufferSize(10240);
  }

  public void start() {
    try {
      initLogger();
      // initLogger must run first because the code below, including the catch, uses log.
      setupWebServerManager();

      wac = new WebrWebAppContext(webAppClasspath);

      wac.setContextPath("/" + contextPath);
      // A negative limit turns off the form content size check.
      wac.setMaxFormContentSize(-1);
      wac.setWar(webAppPath);
      wac.setAttribute("catalina.base", webAppPath);

      server.setHandler(wac);

      // Set before server.start so WebrSolutionConfiguration can cast the loader to
      // WebAppClassLoader and add the classpath entries.
      wac.setClassLoader(new WebAppClassLoader(wac));
      server.start();

      if (openInBrowser) {
        openInBrowser();
      }
    } catch (Throwable e) {
      // Any failure, browser launch included, is logged and not rethrown.
      log.error("Can't start server", e);
    }
  }

  public void stop() {
    log.debug("=================================================================================");
    log.debug("SHUTDOWN WEB SERVER");
    log.debug("=================================================================================");
    try {
      server.stop();
    } catch (Exception e) {
      log.error("Exception on server stop", e);
    }
    // The manager is disposed after Jetty stops, so its accept loop ends as well.
    ManagerServer.delete(webServerManager);
  }

  public void kill() {
    log.debug("=================================================================================");
    log.debug("KILL WEB SERVER");
    log.debug("=================================================================================");
    // Disposed before exiting, because System.exit does not return when it succeeds.
    ManagerServer.delete(webServerManager);
    try {
      System.exit(-1);
    } catch (Exception e) {
      log.error("Exception on server kill", e);
    }
  }

  public void reload() {
    log.debug("=================================================================================");
    log.debug("RELOAD WEB SERVER");
    log.debug("=================================================================================");

    try {
      // The context is stopped before its loader is swapped, and restarted afterwards with the new
      // loader.
      wac.stop();
      setupNewClassLoader();

      wac.start();
    } catch (Exception e) {
      log.error("Exception on server reload", e);
    }
  }

  private void setupWebServerManager() {
    webServerManager = ManagerServer.create(this, deniedLoggersFile);
  }

  private void openInBrowser() {
    try {
      BrowserUtil.launchBrowser(openPath, browser);
    } catch (CantOpenBrowserException e) {
      log.warn(e, e);
    }
  }

  /**
   * Copies every URL of the old loader into a fresh WebAppClassLoader, so classes load again from
   * the same paths without reusing the old loader's classes.
   */
  private WebAppClassLoader setupNewClassLoader() throws IOException {
    WebAppClassLoader oldClassLoader = (WebAppClassLoader) wac.getClassLoader();
    WebAppClassLoader newClassLoader = new WebAppClassLoader(wac);

    for (URL u : oldClassLoader.getURLs()) {
      newClassLoader.addClassPath(u.getFile());
    }

    wac.setClassLoader(newClassLoader);
    return newClassLoader;
  }

  private void initLogger() {
    Throwable error = null;
    try {
      // log4jURL is looked up on the classpath first, then as a file path
      System.out.println("Setting webr solution log4j location: " + log4jURL);
      URL log4j = WebServerProcess.class.getClassLoader().getResource(log4jURL);
      if (log4j == null) {
        log4j = new File(log4jURL).toURL();
      }

      DOMConfigurator.configure(log4j);
      // Releases cached commons-logging factories so the getLog call below uses the new log4j
      // configuration.
      LogFactory.releaseAll();
    } catch (Throwable e) {
      error = e;
    }
    // Fetched even when configuration failed, so log is set for the rest of the class.
    log = LogFactory.getLog(getClass());
    if (error != null) {
      if (log != null) {
        log.error("Can't init logging properly", error);
      } else {
        error.printStackTrace();
      }
    }
  }

  /**
   * Main method. Creates web server instance and starts it.
   * Arguments:
   * 1. Path to the web application
   * 2. Classpath for the web application, separated by the path separator
   * 3. port
   * 4. context path (or "empty")
   * 5. should be opened in browser? (true/false)
   * 6. location of log4j.xml
   * 7. [optional] path of the file which contains list of loggers which should be denied (or "empty")
   * 8. [optional] full path for the browser to open
   * 9. [optional] browser to open
   *
   * @param argv Arguments
   */
  public static void main(String[] argv) {
    String webAppPath = argv[0];
    // Entries are split on the platform path separator.
    String[] webAppClasspath = argv[1].split(File.pathSeparator);
    int port = Integer.parseInt(argv[2]);
    // EMPTY gives an empty context path, which start turns into the root context "/".
    String contextPath = EMPTY.equals(argv[3]) ? "" : argv[3];
    boolean openInBrowser = Boolean.parseBoolean(argv[4]);
    String log4jURL = argv[5];
    String deniedLoggersFile = null;
    String browser = null;
    // Arguments 7 to 9 are read only if present and otherwise stay null; a null openPath makes the
    // constructor build the default URL.
    if (argv.length >= 7) {
      deniedLoggersFile = EMPTY.equals(argv[6]) ? null : argv[6];
    }
    String openPath = null;
    if (argv.length >= 8) {
      openPath = argv[7];
    }
    if (argv.length >= 9) {
      browser = argv[8];
    }

    new WebServerProcess(webAppPath, webAppClasspath, port, contextPath, openInBrowser, log4jURL, deniedLoggersFile, openPath, browser).start();

    // Registered after start returns; it only logs, using the static log set during start.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        log.debug("=================================================================================");
        log.debug("SHUTDOWN COMPLETE");
        log.debug("=================================================================================");
      }
    });
  }
}
