/*
 * Jetty web app configuration whose only task is adding the webr solution classpath entries to the
 * context's class loader; the other steps are empty. WebrWebAppContext adds it to the context's
 * configurations, and Jetty then sets the context and calls configureClassLoader while the context
 * starts.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.webapp.Configuration;
import org.mortbay.jetty.webapp.WebAppClassLoader;
import org.mortbay.jetty.webapp.WebAppContext;

public class WebrSolutionConfiguration implements Configuration {
  protected static Log log = LogFactory.getLog(WebrSolutionConfiguration.class);

  private WebAppContext context;
  private List<String> classpath;

  public WebrSolutionConfiguration(List<String> classpath) {
    this.classpath = classpath;
  }

  public void setWebAppContext(WebAppContext context) {
    this.context = context;
  }

  public WebAppContext getWebAppContext() {
    return context;
  }

  public void deconfigureWebApp() {
  }

  public void configureWebApp() {
  }

  public void configureDefaults() {
  }

  public void configureClassLoader() throws Exception {
    // Once started, the loader is already in use, so nothing is added and this is logged only at
    // debug level.
    if (context.isStarted()) {
      if (log.isDebugEnabled()) {
        log.debug("Cannot configure webapp after it is started");
      }
      return;
    }

    if (log.isInfoEnabled()) {
      log.info("============================================");
    }
    if (log.isInfoEnabled()) {
      log.info("Webr solution class path:");
    }
    // Each entry is logged, then added to the loader; the cast depends on WebServerProcess having
    // set a WebAppClassLoader before start.
    for (String cp : classpath) {
      if (log.isInfoEnabled()) {
        log.info(cp);
      }
      ((WebAppClassLoader) context.getClassLoader()).addClassPath(cp);
    }
    if (log.isInfoEnabled()) {
      log.info("============================================");
    }
  }
}
