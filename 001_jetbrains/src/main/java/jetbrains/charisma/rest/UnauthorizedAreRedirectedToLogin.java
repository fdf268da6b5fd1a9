/*
 * A Jersey resource filter that acts only on responses. For a 401 on an anonymous GET request, it
 * stores the requested URI with the SecurityNavigator bean. It then replaces the response with a
 * temporary redirect to the login page, so the browser comes back after signing in.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.url.UrlUtil;

public class UnauthorizedAreRedirectedToLogin implements ResourceFilter {
  @Override
  public ContainerRequestFilter getRequestFilter() {
    // There is no request-side step; all the work happens after the resource has produced its
    // response.
    return null;
  }

  @Override
  public ContainerResponseFilter getResponseFilter() {
    return new ContainerResponseFilter() {

      @Override
      public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
        // The rewrite happens only when all three conditions hold: status 401, no current
        // resident, and method "GET". For example, a 401 on a POST, or on a request from a
        // logged-in user, is passed through unchanged.
        if ((response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) && EntityOperations.equals(CurrentUserResidence.getResident(), null) && UnauthorizedAreRedirectedToLogin.equals(request.getMethod(), "GET")) {
          ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(request.getRequestUri().toString());
          // The login URL is the login template name with its first letter lowercased, placed as a
          // path under the base URL prefix.
          UrlUtil.Url url = new UrlUtil.Url();
          url.addPathElements(StringUtils.uncapitalize(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginTemplate()));
          url.setUrlPrefix(UrlUtil.UrlPrefix.BASE_URL);
          // 307 TEMPORARY_REDIRECT replaces the whole original response.
          response.setResponse(Response.status(Response.Status.TEMPORARY_REDIRECT).location(url.toURI()).build());
        }
        return response;
      }
    };
  }

  private static boolean equals(Object o1, Object o2) {
    // Null-tolerant equality: null equals only null, and otherwise the first argument's equals
    // decides.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
