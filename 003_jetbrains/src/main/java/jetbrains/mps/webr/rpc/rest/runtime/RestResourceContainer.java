/*
 * Collects REST resources, string reader providers and exception mappers as singletons of a Jersey
 * resource configuration and lazily builds one WebComponent from it. That component is initialized
 * with a WebConfig that takes its name, init parameters and servlet context from the framework's
 * current servlet and returns this container as the resource configuration, so Jersey serves the
 * singletons injected here.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.StringReaderProvider;
import com.sun.jersey.spi.container.servlet.WebComponent;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.ext.ExceptionMapper;

import webr.framework.controller.BaseApplication;

public class RestResourceContainer extends DefaultResourceConfig {
  private WebComponent webComponent;

  /**
   * All three setters add to the same singletons set, so their order does not matter and an
   * instance passed twice is kept once.
   */
  public void setRestResources(List<RestResource> restResources) {
    getSingletons().addAll(restResources);
  }

  public void setStringReaderProviders(List<StringReaderProvider> stringReaderProviders) {
    getSingletons().addAll(stringReaderProviders);
  }

  public void setExceptionMappers(List<ExceptionMapper> exceptionMappers) {
    getSingletons().addAll(exceptionMappers);
  }

  public WebComponent getWebComponent() {
    // The unsynchronized test skips the lock once the component exists; the second test inside the
    // lock keeps two threads from both creating it.
    if (webComponent == null) {
      synchronized (this) {
        if (webComponent == null)
          webComponent = createWebComponent();
      }
    }
    return webComponent;
  }

  /**
   * If init throws, the exception is wrapped and the field stays null, so the next getWebComponent
   * call tries again. The application logger is switched off before init and the WebComponent
   * logger after it.
   */
  private WebComponent createWebComponent() {
    WebComponent webComponent = new WebComponent(this);
    java.util.logging.Logger.getLogger("com.sun.jersey.server.impl.application.WebApplicationImpl").setLevel(Level.OFF);
    try {
      webComponent.init(new WebConfig() {
        public WebConfig.ConfigType getConfigType() {
          return WebConfig.ConfigType.ServletConfig;
        }

        public String getName() {
          return BaseApplication.getServlet().getServletName();
        }

        public String getInitParameter(String name) {
          return BaseApplication.getServlet().getInitParameter(name);
        }

        public Enumeration getInitParameterNames() {
          return BaseApplication.getServlet().getInitParameterNames();
        }

        public ServletContext getServletContext() {
          return BaseApplication.getServlet().getServletContext();
        }

        public ResourceConfig getDefaultResourceConfig(Map<String, Object> properties) {
          return RestResourceContainer.this;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    java.util.logging.Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent").setLevel(Level.OFF);
    return webComponent;
  }
}
