/*
 * A Spring XML application context that also carries the ServletConfig, which
 * MyServletConfigPropertyPlaceholderConfigurer reads to resolve placeholders from init parameters.
 */
package jetbrains.mps.webr.runtime.servlet;

import javax.servlet.ServletConfig;

import webr.framework.controller.BaseApplication;

import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContext;

public class WebApplicationClassPathXmlApplicationContext extends MyClassPathXmlApplicationContext {

  private ServletConfig config;

  /**
   * Takes the config of the servlet being initialized on this thread.
   */
  public WebApplicationClassPathXmlApplicationContext(String[] configLocations, boolean refresh) {
    // Outside servlet initialization, getServlet may return null, and the context is then built
    // with no config.
    this(configLocations, refresh, BaseApplication.getServlet() == null ? null : BaseApplication.getServlet().getServletConfig());
  }

  public WebApplicationClassPathXmlApplicationContext(String[] configLocations, boolean refresh, ServletConfig config) {
    // The parent is always created unrefreshed so that config is assigned before refresh runs.
    // Refreshing first would let context-aware beans see a null config.
    super(configLocations, false);
    this.config = config;
    if (refresh) {
      refresh();
    }
  }

  public ServletConfig getConfig() {
    return config;
  }
}
