/*
 * Rewrites a configured url against the request being served, which is read through
 * BaseApplication.getRequest.
 */
package jetbrains.charisma.authentication;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

/**
 * Turns the stored hub url into one the browser can reach: a url relative to this server gets the
 * scheme, host and port of the current request. A trailing slash is dropped.
 */
public class RingAuthenticationManager {
  public RingAuthenticationManager() {
  }

  public String postprocessUrl(String url) {
    if (url == null) {
      return null;
    }
    String result = url;
    HttpServletRequest request = BaseApplication.getRequest();
    // Absolute urls, and any call made outside a request, keep their text and only lose trailing
    // slashes.
    if (result.startsWith("/") && request != null) {
      int port = request.getServerPort();
      boolean defaultPort = port <= 0 || ("http".equals(request.getScheme()) && port == 80) || ("https".equals(request.getScheme()) && port == 443);
      result = request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + result;
    }
    // Every trailing slash is removed, so "/" with no request becomes the empty string.
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }
}
