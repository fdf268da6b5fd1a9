package jetbrains.mps.webr.runtime.servlet;

import javax.servlet.ServletConfig;

import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContext;

/**
 * Spring context that keeps the ServletConfig, so the placeholder configurer can read servlet init
 * parameters.
 */
public class WebApplicationClassPathXmlApplicationContext extends MyClassPathXmlApplicationContext {

  private ServletConfig config;

  public WebApplicationClassPathXmlApplicationContext(String[] configLocations, boolean refresh, ServletConfig config) {
    super(configLocations, refresh);
    this.config = config;
  }

  public ServletConfig getConfig() {
    return config;
  }
}
