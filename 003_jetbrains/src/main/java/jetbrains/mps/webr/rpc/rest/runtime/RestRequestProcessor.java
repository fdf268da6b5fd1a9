/*
 * Serves REST calls inside the framework's request chain. isApplicable accepts URIs whose first
 * element is "rest". processRequest then either delegates to a configured RestHandler, or rebuilds
 * base and request URIs from the current servlet request and passes them to the Jersey
 * WebComponent of the restResourceContainer bean, which writes the response itself. The
 * ResponseAction it returns does nothing.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.container.ContainerException;
import com.sun.jersey.api.uri.UriComponent;
import com.sun.jersey.spi.container.servlet.WebComponent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import jetbrains.mps.webr.runtime.requestProcessor.RestHandler;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class RestRequestProcessor implements RequestProcessor {
  private WebComponent webComponent;
  private Map<RequestProcessor, String> dependentRequestProcessors;
  private RestHandler restHandler;

  public boolean isApplicable(RequestUri requestUri) {
    String actualController = requestUri.getElement(0);
    String expectedController = "rest";
    // Compares ignoring case, so "REST" or "Rest" also qualifies; a null element fails both tests
    // and gives false.
    return actualController == expectedController || (actualController != null && actualController.equalsIgnoreCase(expectedController));
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public void setRestHandler(RestHandler restHandler) {
    this.restHandler = restHandler;
  }

  public ResponseAction processRequest(RequestUri _requestUri) {
    // With a REST handler set, it writes the response itself; -1 (not served) lets the next
    // processor try. Without one the restResourceContainer bean serves the request below.
    if (restHandler != null) {
      if (restHandler.handle(_requestUri) == -1) {
        return null;
      }
      return new ResponseAction() {
        public void doAction(HttpServletResponse response) throws IOException {
        }
      };
    }
    // Looked up from the bean on every call; the container builds its component only once.
    webComponent = ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).getWebComponent();
    try {
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      HttpServletResponse servletResponse = BaseApplication.getResponse();

      URI baseUri = null;
      URI requestUri = null;

      String pathInfo = servletRequest.getPathInfo();
      StringBuffer requestURL = servletRequest.getRequestURL();
      String requestURI = servletRequest.getRequestURI();
      // A missing or root path info is treated as the root resource: for request URI "/app/rest",
      // pathInfo, requestURL and requestURI each gain a trailing slash, giving "/app/rest/".
      boolean checkPath = (pathInfo == null || pathInfo.length() == 0 || pathInfo.equals("/"));
      if (checkPath && !servletRequest.getRequestURI().endsWith("/")) {
        pathInfo = "/";
        requestURL.append("/");
        requestURI += "/";
      }
      UriBuilder absoluteUriBuilder = UriBuilder.fromUri(requestURL.toString());

      // Example: context "/app" and servlet path "/web" give "/app/web/rest/". After the step
      // above, pathInfo is null only when the container reported none and the URI already ended
      // with a slash.
      final String decodedBasePath = (pathInfo != null ) ?
          servletRequest.getContextPath() + servletRequest.getServletPath() + "/rest/" :
          servletRequest.getContextPath() + "/rest/";

      final String encodedBasePath = UriComponent.encode(decodedBasePath, UriComponent.Type.PATH);
      // Encoding changes the path only if it holds characters such as spaces; the
      // ContainerException reaches the catch below and is wrapped in a RuntimeException.
      if (!decodedBasePath.equals(encodedBasePath)) {
          throw new ContainerException("The servlet context path " +
              "and/or the servlet path contain characters that are percent encoded");
      }

      // UriBuilder is mutable, so this replacePath and the one below act on the same builder,
      // keeping scheme, host and port of the request URL.
      baseUri = absoluteUriBuilder.replacePath(encodedBasePath).build();

      // Rebuilds the query from the servlet parameters: values are URL-encoded as UTF-8, names are
      // not, and pairs are joined with '&'. Example: a=["x y"], b=["1","2"] gives "a=x+y&b=1&b=2",
      // in the order the container lists the names.
      StringBuilder builder = new StringBuilder();
      Enumeration e = servletRequest.getParameterNames();
      boolean first = true;
      while (e.hasMoreElements()) {
        String name = (String)e.nextElement();
        String[] values = servletRequest.getParameterValues(name);
        if (values != null) {
          for (String v : values) {
            if (first)
              first = false;
            else
              builder.append('&');
            builder.append(name).append('=').append(URLEncoder.encode(v, "UTF-8"));
          }
        }
      }

      String queryParameters = builder.toString();
      requestUri = absoluteUriBuilder.replacePath(requestURI).replaceQuery(queryParameters).build();

      // Jersey matches the resource and writes the status, headers and body straight to
      // servletResponse.
      webComponent.service(baseUri, requestUri, servletRequest, servletResponse);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
      }
    };
  }
}
