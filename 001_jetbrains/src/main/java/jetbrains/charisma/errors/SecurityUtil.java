/*
 * Rebuilds the URL of the current request and stores it with the security navigator. If the
 * request was forwarded, the original URI recorded by the container is preferred over the request
 * URL.
 */
package jetbrains.charisma.errors;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;

public class SecurityUtil {

  public static String getForwardedUrl() {
    final HttpServletRequest request = BaseApplication.getRequest();

    final String forwardRequestUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
    // The forward attribute is set only on forwarded requests. Without it, getRequestURL supplies
    // the scheme, host and path.
    final StringBuffer result = null == forwardRequestUri ? request.getRequestURL() : new StringBuffer(forwardRequestUri);
    final String queryString = request.getQueryString();
    // Appends the query string only when it is non-null and non-empty, which avoids leaving a
    // trailing "?".
    if (null != queryString && 0 < queryString.length()) {
      result.append("?").append(queryString).toString();
    }
    return result.toString();
  }

  public static void saveForwardedUrl() {
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(getForwardedUrl());
  }

}
