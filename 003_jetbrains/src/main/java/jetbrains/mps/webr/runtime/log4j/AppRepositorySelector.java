/*
 * Gives each web application, keyed by the thread's context class loader, its own log4j hierarchy
 * configured from an XML URL, and falls back to the previously current repository for every other
 * thread. init installs one selector into LogManager the first time, under double-checked locking,
 * then builds and configures a fresh Hierarchy for the calling thread's context loader and stores
 * it in a shared synchronized map. getLoggerRepository consults that map on every call, so the
 * repository is chosen by whichever context loader is current at call time. removeCurrent must run
 * on a thread with the same context loader as init to drop and shut down that hierarchy.
 */
package jetbrains.mps.webr.runtime.log4j;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

/*
 * Here we enable log4j logging for each web application joined to
 * a web application server instance. Every web application (context class loader) has its own
 * repository, but the default repository is used outside web application context.
 */
public class AppRepositorySelector implements RepositorySelector {

  /**
   * Set once the selector is installed; it is tested both outside and inside the lock, so later
   * init calls skip installation and only register their own hierarchy.
   */
  private static boolean READY = false;
  /**
   * Serves as the installation lock and as the guard passed to LogManager, which then requires the
   * same object before the selector can be replaced.
   */
  private static Object GUARD = LogManager.getRootLogger();

  /**
   * One hierarchy per context class loader; threads whose loader has no entry get
   * DEFAULT_REPOSITORY.
   */
  private static Map<ClassLoader, LoggerRepository> REPOSITORIES = Collections.synchronizedMap(new HashMap<ClassLoader, LoggerRepository>());
  private static LoggerRepository DEFAULT_REPOSITORY;

  private AppRepositorySelector() {
  }

  public LoggerRepository getLoggerRepository() {
    return getCurrentLoggerRepository();
  }

  public static void init(final ServletContext context, final URL log4jURL) throws ServletException {
    if (!READY) {
      synchronized (GUARD) {
        if (!READY) {
          // Read before the selector is installed, so it is the repository in use until now;
          // afterwards LogManager would answer through this class instead.
          DEFAULT_REPOSITORY = LogManager.getLoggerRepository();
          RepositorySelector instance = new AppRepositorySelector();
          LogManager.setRepositorySelector(instance, GUARD);
          READY = true;
        }
      }
    }
    // The root starts at DEBUG, and the XML configuration applied next may change it.
    Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    initLoggers(context, log4jURL, hierarchy);
    // Registered only after configuration succeeds, so a failing configuration throws and leaves
    // no entry; a second init from the same loader replaces the earlier entry.
    REPOSITORIES.put(loader, hierarchy);
  }

  public static void removeCurrent() {
    LoggerRepository repository = REPOSITORIES.remove(Thread.currentThread().getContextClassLoader());
    if (repository != null) {
      repository.shutdown();
    }
  }

  private static void initLoggers(final ServletContext context, final URL log4jURL, Hierarchy hierarchy) throws ServletException {
    try {
      final Properties configProps = new Properties();
      // Servlet context attributes are copied into Properties so that ${name} placeholders in the
      // XML can refer to them.
      Enumeration initParams = context.getAttributeNames();
      while (initParams.hasMoreElements()) {
        String name = (String) initParams.nextElement();
        configProps.put(name, context.getAttribute(name));
      }

      new DOMConfigurator() {
        @Override
        protected String subst(String value) {
          try {
            // A malformed placeholder is warned about and the raw value is kept, so one bad option
            // does not abort the whole configuration.
            return OptionConverter.substVars(value, configProps);
          } catch (IllegalArgumentException e) {
            LogLog.warn("Could not perform custom variable substitution.", e);
            return value;
          }
        }
      }.doConfigure(log4jURL, hierarchy);

    } catch (Exception e) {
      // Any configuration failure, including a parse error, reaches the caller as a
      // ServletException.
      throw new ServletException(e);
    }
  }

  public static LoggerRepository getCurrentLoggerRepository() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    LoggerRepository repository = REPOSITORIES.get(loader);
    return repository == null ? DEFAULT_REPOSITORY : repository;
  }
}
