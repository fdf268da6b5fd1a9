/*
 * Starts and stops the web application. On first init, inside a lock on the `ServiceLocator`
 * class, servlet init parameters are copied into `Properties`. Those properties are used to
 * configure log4j, either from a file named by a system property or from a bundled XML file. The
 * Spring service locator is then started from one configuration pattern. After-init listeners
 * fire, and only then does the base servlet initialize. Destroy runs the application shutdown
 * before closing the locator.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.xml.DOMConfigurator;

import webr.framework.controller.ServletLogListener;
import webr.framework.controller.WebLocalClasspathXmlServiceLocator;
import webr.framework.url.UrlUtil;

public class ServletImpl extends MainServlet {

  protected static Log log = LogFactory.getLog(ServletImpl.class);

  @Override
  public void init() throws ServletException {
    addListener(new ServletLogListener());
    startInit();

    final ServletConfig config = getServletConfig();
    try {
      // The lock makes sure the locator is created only once. Later callers skip creation and just
      // fire the after-init listeners.
      synchronized (ServiceLocator.class) {
        if(!ServiceLocator.isInited()) {
          final Properties configProps = new Properties();
          Enumeration initParams = config.getInitParameterNames();
          while(initParams.hasMoreElements()) {
            String name = (String)initParams.nextElement();
            configProps.put(name, config.getInitParameter(name));
          }
          // The `subst` override resolves `${...}` placeholders in the log4j XML against the
          // servlet init parameters. If substitution fails, a warning is logged and the raw text
          // is kept.
          DOMConfigurator configurator = new DOMConfigurator() {
            protected String subst(final String value) {
              try {
                return OptionConverter.substVars(value, configProps);
              } catch (IllegalArgumentException ex) {
                LogLog.warn("Could not perform custom variable substitution.", ex);
                return value;
              }
            }
          };
          // When this system property is set, it names an external log4j file, and placeholders in
          // its path are resolved from the init parameters. Otherwise the file bundled on the
          // classpath is used.
          String path = System.getProperty("jetbrains.mps.webr.log4jPath");
          if(path == null) {
            String location = "jetbrains/charisma/main/log4j.xml";
            System.out.println("Init web application log4j location: " + location);
            configurator.doConfigure(ServletImpl.class.getClassLoader().getResource("jetbrains/charisma/main/log4j.xml"), LogManager.getLoggerRepository());
          } else {
            String location = OptionConverter.substVars(path, configProps);
            System.out.println("Init web application log4j location: " + location);
            configurator.doConfigure(location, LogManager.getLoggerRepository());
          }
          List<String> sources = ListSequence.fromList(new ArrayList<String>());
          // The only configuration source is the pattern from `additionalConfig`.
          ListSequence.fromList(sources).addElement(additionalConfig(this));
          ServiceLocator.init(new WebLocalClasspathXmlServiceLocator(ListSequence.fromList(sources).toGenericArray(String.class), false));
        }
        // This fires whether the locator was created just now or earlier.
        if(ServiceLocator.isInited()) {
          ServiceLocator.fireLocalAfterInit();
        }
      }
    } catch (RuntimeException e) {
      if(log.isErrorEnabled()) {
        log.error("Can't init servlet", e);
      }
      // On a `RuntimeException` the local locator is closed, then the exception is rethrown so the
      // container sees the init as failed. Other throwables are not caught here.
      ServiceLocator.closeLocal();

      throw e;
    }
    if(log.isDebugEnabled()) {
      log.debug("Application inited");
    }
    // The base servlet is initialized only after the locator is ready.
    super.init();
    endInit();
  }

  @Override
  public void destroy() {
    startDestory();
    // The application shutdown runs before the locator is closed.
    YouTrackShutdown.shutdown();
    ServiceLocator.closeLocal();
    endDestroy();
    if(log.isDebugEnabled()) {
      log.debug("Application destroyed");
    }
  }

  @Override
  protected String getIndexUri() {
    return UrlUtil.getDispatchActionUrl("RootGo", "", new QueryParameter[0]);
  }

  @Override
    public String additionalConfig(MainServlet servlet) {
    // When the runner-mode system property is true, any `*Configuration.xml` anywhere on the
    // classpath is loaded. Otherwise only files under `jetbrains-spring-configuration` are loaded.
    if(Boolean.getBoolean("jetbrains.mps.webr.runner.mode")) {
      return "classpath*:**/*Configuration.xml";
    }
    return "classpath*:jetbrains-spring-configuration/**/*Configuration.xml";
  }
}
