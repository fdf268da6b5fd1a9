/*
 * Builds the login redirect: for GET requests it first records the full request URL, query
 * included, with the SecurityNavigator, then redirects to the configured login template. Requests
 * with other methods are redirected without recording anything.
 */
package jetbrains.mps.webr.userManagement.runtime;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class TemplateRedirectAction implements RedirectAction {

  protected static Log log = LogFactory.getLog(TemplateRedirectAction.class);

  private String myLoginTemplate;

  @Override
  public ResponseAction doRedirect(SecurityNavigator manager) {
    saveAfterLoginUrl(manager);
    // An empty string and no query parameters give the plain template URI.
    String loginUrl = UrlUtil.getHtmlTemplateUri(getLoginTemplate(), "", new QueryParameter[0]);
    return ResponseFactory.getInstance().getRedirectResponse(loginUrl);
  }

  private void saveAfterLoginUrl(SecurityNavigator manager) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request.getMethod().equalsIgnoreCase("GET")) {
      StringBuffer url = request.getRequestURL();
      String queryString = request.getQueryString();
      // An empty query string adds no '?', so "/a" stays "/a" while "x=1" gives "/a?x=1".
      if (isNotEmpty(queryString)) {
        url.append('?').append(queryString);
      }
      if (log.isDebugEnabled()) {
        log.debug("Saved requested url: " + url.toString());
      }
      manager.saveRequestedUrl(url.toString());
    }
  }

  public String getLoginTemplate() {
    return myLoginTemplate;
  }

  public void setLoginTemplate(String value) {
    myLoginTemplate = value;
  }

  /**
   * True only for non-null strings of at least one character.
   */
  public static boolean isNotEmpty(String value) {
    return !(value == null || value.length() <= 0);
  }

}
