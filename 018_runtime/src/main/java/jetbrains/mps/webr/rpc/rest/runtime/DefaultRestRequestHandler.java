/*
 * Spring-configured bridge that serves REST requests through a Jersey WebComponent inside the
 * application's own servlet. Spring first calls the setters, which pour providers, resources and
 * exception mappers into one ordered singleton set and store the request and response filters;
 * afterPropertiesSet then builds and initialises the component once, unless no resources were
 * registered. Each handle call rebuilds the base and request URIs from the current servlet request
 * and passes both, with the servlet request and response, to the component.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.uri.UriComponent;
import com.sun.jersey.server.impl.application.WebApplicationImpl;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.servlet.WebComponent;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.requestProcessor.RestHandler;
import jetbrains.mps.webr.runtime.servlet.MainServlet;
import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

import webr.framework.controller.BaseApplication;

public class DefaultRestRequestHandler implements RestHandler, InitializingBean {
  protected static Log log = LogFactory.getLog(DefaultRestRequestHandler.class);

  /**
   * Built by afterPropertiesSet and left null when disabled; handle checks disabled before using
   * it.
   */
  private WebComponent webComponent;
  /**
   * Set only by setResources on an empty list; once true, every handle call returns -1.
   */
  private boolean disabled = false;
  /**
   * Shared with WebrRestApplication, which hands this same set to Jersey as its singletons;
   * insertion order is kept and duplicates collapse.
   */
  private Set<Object> singletons = SetSequence.fromSet(new LinkedHashSet<Object>(1));
  private List<ContainerRequestFilter> myRequestFilters;
  private List<ContainerResponseFilter> myResponseFilters;

  /**
   * JAX-RS Application whose only content is the singleton set; its WebComponent is created in the
   * constructor so init can adjust the ResourceConfig before the component is initialised.
   */
  private class WebrRestApplication extends Application {
    private final Set<Object> singletons;
    private final WebComponent component;

    private WebrRestApplication(Set<Object> singletons) {
      this.singletons = singletons;
      this.component = new WebComponent(this);
    }

    public ResourceConfig getResourceConfig() {
      return component.getResourceConfig();
    }

    /**
     * Jersey 1 logs through java.util.logging, so the commons-logging level is copied onto the
     * WebApplicationImpl logger before init and onto the WebComponent logger after it.
     */
    public WebComponent getInitedComponent(MainServlet servlet) throws ServletException {
      copyCommonsLogLevelToJavaLoggerLevel(WebApplicationImpl.class.getName());
      component.init(new RestWebConfig(servlet, component));
      copyCommonsLogLevelToJavaLoggerLevel(WebComponent.class.getName());
      return component;
    }

    @Override
    public Set<Object> getSingletons() {
      return singletons;
    }
  }

  /**
   * Maps the commons-logging level enabled for a name onto the JUL logger of that name, checking
   * from finest to coarsest: trace gives ALL, debug FINER, info INFO, warn WARNING, error and
   * fatal SEVERE, and none OFF. Example: a name with only warn and above enabled gets WARNING.
   */
  private static void copyCommonsLogLevelToJavaLoggerLevel(String name) {
    Logger logger = Logger.getLogger(name);
    if(logger != null) {
      Log commonsLog = LogFactory.getLog(name);
      if(commonsLog.isTraceEnabled()) logger.setLevel(Level.ALL);
      else if(commonsLog.isDebugEnabled()) logger.setLevel(Level.FINER);
      else if(commonsLog.isInfoEnabled()) logger.setLevel(Level.INFO);
      else if(commonsLog.isWarnEnabled()) logger.setLevel(Level.WARNING);
      else if(commonsLog.isErrorEnabled()) logger.setLevel(Level.SEVERE);
      else if(commonsLog.isFatalEnabled()) logger.setLevel(Level.SEVERE);
      else logger.setLevel(Level.OFF);
    }
  }

  /**
   * WebConfig that presents MainServlet's name, init parameters and servlet context to Jersey as a
   * servlet configuration.
   */
  private class RestWebConfig implements WebConfig {
    private MainServlet servlet;
    private WebComponent component;

    private RestWebConfig(MainServlet servlet, WebComponent component) {
      this.servlet = servlet;
      this.component = component;
    }

    public WebConfig.ConfigType getConfigType() {
      return ConfigType.ServletConfig;
    }

    public String getName() {
      return servlet.getServletName();
    }

    public String getInitParameter(String param) {
      return servlet.getInitParameter(param);
    }

    public Enumeration getInitParameterNames() {
      return servlet.getInitParameterNames();
    }

    public ServletContext getServletContext() {
      return servlet.getServletContext();
    }

    /**
     * The map argument is ignored; Jersey gets the component's own ResourceConfig, which init has
     * already configured.
     */
    public ResourceConfig getDefaultResourceConfig(Map<String, Object> map) throws ServletException {
      return component.getResourceConfig();
    }
  }

  /**
   * Must run after all setters, because the application captures the singleton set and the filter
   * lists are read here. WADL generation is switched off, filters are appended only when their
   * lists are non-empty, and the component is initialised against the application's servlet.
   */
  protected WebComponent init() throws ServletException {
    WebrRestApplication application = new WebrRestApplication(singletons);
    ResourceConfig rc = application.getResourceConfig();
    rc.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);

    // Each non-empty filter list is logged class by class at info level before being appended.
    if(ListSequence.fromList(getRequestFilters()).isNotEmpty()) {
      if (log.isInfoEnabled()) {
        log.info("REST request filters:\n" + IterableUtils.join(ListSequence.fromList(getRequestFilters()).select(new ISelector<ContainerRequestFilter, String>() {
          public String select(ContainerRequestFilter it) {
            return it.getClass().getName();
          }
        }), "\n"));
      }
      rc.getContainerRequestFilters().addAll(getRequestFilters());
    }
    if(ListSequence.fromList(getResponseFilters()).isNotEmpty()) {
      if (log.isInfoEnabled()) {
        log.info("REST response filters:\n" + IterableUtils.join(ListSequence.fromList(getResponseFilters()).select(new ISelector<ContainerResponseFilter, String>() {
          public String select(ContainerResponseFilter it) {
            return it.getClass().getName();
          }
        }), "\n"));
      }
      rc.getContainerResponseFilters().addAll(getResponseFilters());
    }

    return application.getInitedComponent(BaseApplication.getServlet());
  }

  /**
   * Spring callback after all properties are set; relies on setResources having already decided
   * disabled.
   */
  public void afterPropertiesSet() throws Exception {
    if(disabled) {
      webComponent = null;
    } else {
      webComponent = init();
    }
  }

  /**
   * Providers are added to the singleton set in list order after their class names are logged.
   */
  public void setProviders(List<Provider> providers) {
    if(log.isInfoEnabled()) {
      log.info("REST providers:\n" + IterableUtils.join(ListSequence.fromList(providers).select(new ISelector<Provider, String>() {
        public String select(Provider it) {
          return it.getClass().getName();
        }
      }), "\n"));
    }
    SetSequence.fromSet(singletons).addSequence(ListSequence.fromList(providers));
  }

  public void setResources(List<Resource> resources) {
    // An empty resource list disables REST entirely; afterPropertiesSet then skips init and handle
    // refuses every request.
    if(ListSequence.fromList(resources).isEmpty()) {
      if(log.isWarnEnabled()) log.warn("REST disabled. No resources registered.");
      disabled = true;
    } else {
      if (log.isInfoEnabled()) {
        log.info("REST resources:\n" + IterableUtils.join(ListSequence.fromList(resources).select(new ISelector<Resource, String>() {
          public String select(Resource it) {
            return it.getClass().getName();
          }
        }), "\n"));
      }
      SetSequence.fromSet(singletons).addSequence(ListSequence.fromList(resources));
    }
  }

  public void setExceptionMapperContainer(ExceptionMapperContainer container) {
    // Only the mapper instances are registered; the key classes appear just in the log lines,
    // printed as simple name -> mapper class.
    final Map<Class, ExceptionMapper> mappers = container.getMappers();
    if(log.isInfoEnabled()) {
      log.info("REST exception mappers:\n" + IterableUtils.join(MapSequence.fromMap(mappers).select(new ISelector<IMapping<Class, ExceptionMapper>, String>() {
        public String select(IMapping<Class, ExceptionMapper> it) {
          return it.key().getSimpleName() + " -> " + it.value().getClass().getName();
        }
      }), "\n"));
    }
    SetSequence.fromSet(singletons).addSequence(Sequence.fromIterable(((Iterable<ExceptionMapper>) MapSequence.fromMap(mappers).values())));
  }

  /**
   * Returns -1 when disabled, otherwise whatever WebComponent.service returns. Any exception,
   * including the percent-encoding rejection below, is logged and rethrown wrapped in a
   * RuntimeException.
   */
  public int handle(final RequestUri request) {
    if(disabled) {
      if (log.isWarnEnabled()) {
        log.warn("REST disabled. No resources found. All requests are skipped.");
      }
      return -1;
    }

    try {
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      HttpServletResponse servletResponse = BaseApplication.getResponse();
      URI baseUri = null;
      URI requestUri = null;

      StringBuffer requestURL = servletRequest.getRequestURL();
      String requestURI = servletRequest.getRequestURI();
      // A trailing slash is appended to both URL and URI when missing, e.g. /ctx/rest/users
      // becomes /ctx/rest/users/.
      if (!servletRequest.getRequestURI().endsWith("/")) {
        requestURL.append("/");
        requestURI += "/";
      }
      UriBuilder absoluteUriBuilder = UriBuilder.fromUri(requestURL.toString());
      // The base URI keeps the request's scheme, host and port with the path context + /rest/;
      // with a full context path of /ctx it is /ctx/rest/.
      String decodedBasePath = BaseApplication.getFullContextPath() + "/rest/";
      String encodedBasePath = UriComponent.encode(decodedBasePath, UriComponent.Type.PATH);
      // If encoding the base path changes it, the path holds characters that need percent escapes,
      // and the request is rejected.
      if (!decodedBasePath.equals(encodedBasePath)) {
        throw new ContainerException("The servlet context path and/or the servlet path contain characters that are percent encoded"
        );
      }
      baseUri = absoluteUriBuilder.replacePath(encodedBasePath).build();

      // The query is rebuilt from the servlet's parameters, so POST form parameters are included
      // too; each value is URL-encoded as UTF-8 and a repeated name is emitted once per value.
      // Example: a=[1,2] and b=[x y] give a=1&a=2&b=x+y.
      StringBuilder builder = new StringBuilder();
      Enumeration e = servletRequest.getParameterNames();
      boolean first = true;
      while (e.hasMoreElements()) {
        String name = (String)e.nextElement();
        String[] values  = servletRequest.getParameterValues(name);
        // Null value arrays are skipped; first suppresses the separator before the very first
        // pair.
        if (values != null) {
          for (String v : values) {
            if (first) {
              first = false;
            } else {
              builder.append('&');
            }

            builder.append(name).
                    append('=').
                    append(URLEncoder.encode(v, "UTF-8"));
          }
        }
      }
      String queryParameters = builder.toString();
      // Only path and query are replaced, so the scheme, host and port of the original request URL
      // stay.
      requestUri = absoluteUriBuilder.replacePath(requestURI).replaceQuery(queryParameters).build();
      return webComponent.service(baseUri, requestUri, servletRequest, servletResponse);
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error while rest request processing", e);
      }
      throw new RuntimeException(e);
    }
  }

  private List<ContainerRequestFilter> getRequestFilters() {
    return myRequestFilters;
  }

  public void setRequestFilters(List<ContainerRequestFilter> value) {
    myRequestFilters = value;
  }

  private List<ContainerResponseFilter> getResponseFilters() {
    return myResponseFilters;
  }

  public void setResponseFilters(List<ContainerResponseFilter> value) {
    myResponseFilters = value;
  }
}
