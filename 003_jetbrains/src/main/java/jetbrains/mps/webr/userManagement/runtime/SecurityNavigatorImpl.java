/*
 * Drives login and logout redirects through session fields and the "principalManager" bean.
 * getRedirectToLoginAction saves the current GET URL under a session key and then redirects to
 * either a login template or a controller action. After login, getAfterLoginUrl reads that key
 * back or falls back to the root URI. login stores the principal, writes the remember-me cookie,
 * then runs an optional hook that unsets the principal if it throws. logout invalidates the
 * session before it clears the principal and saves the URL.
 */
package jetbrains.mps.webr.userManagement.runtime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class SecurityNavigatorImpl implements SecurityNavigator {
  protected static Log log = LogFactory.getLog(SecurityNavigatorImpl.class);

  /**
   * Session key for the after-login URL; setRequestedUrlParameterName can replace it.
   */
  private String requestedUrlParameterName = SecurityNavigatorImpl.class.getName() + "__REQUESTED_URL__";
  /**
   * Session key for a one-shot redirect target used after logout.
   */
  private String logoutRedirectUrlParameterName = SecurityNavigatorImpl.class.getName() + "__LOGOUT_REDIRECT_URL__";
  private String loginController;
  private String loginAction;
  private String loginTemplate;
  /**
   * Optional hook run after each login; when null it is skipped.
   */
  private Runnable onLoginAction;

  public SecurityNavigatorImpl() {
  }

  public ResponseAction getRedirectToLoginAction() {
    // The current URL is saved first so the user returns here after logging in.
    saveAfterLoginUrl();

    String loginURL;
    // A non-empty template takes precedence; if the template is null or empty, the controller and
    // action URL is used.
    if (StringUtils.isEmpty(this.loginTemplate)) {
      loginURL = UrlUtil.getActionUrl(this.loginController, this.loginAction);
    } else {
      loginURL = UrlUtil.getHtmlTemplateUri(loginTemplate, "");
    }
    return ResponseFactory.getInstance().getRedirectResponse(loginURL);
  }

  public ResponseAction getLoginResponseAction(Object principal, boolean rememberMe) {
    // The redirect is issued whatever the hook returns; if the hook threw, the server principal
    // has already been unset.
    login(principal, rememberMe);
    String url = getAfterLoginUrl();
    if (log.isDebugEnabled()) {
      log.debug("Response: redirect after login to " + url);
    }
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }

  public boolean doOnLoginAction() {
    if (log.isDebugEnabled()) {
      log.debug("Do on login");
    }
    if (this.onLoginAction != null) {
      if (log.isDebugEnabled()) {
        log.debug("Execute on login action");
      }
      try {
        // Any Throwable, Errors included, is logged and turned into false after the server
        // principal is unset.
        this.onLoginAction.run();
      } catch (Throwable t) {
        if (log.isErrorEnabled()) {
          log.error("On login action failed, unsetting server principal", t);
        }
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetServerPrincipal();
        return false;
      }
    }
    return true;
  }

  private void saveAfterLoginUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    // Only GET requests are saved, so a POST leaves any earlier saved URL in place.
    if (request.getMethod().equalsIgnoreCase("GET")) {
      String queryString = request.getQueryString();
      // A request URL ending in /page with query a=1 is stored as that URL plus ?a=1; with no
      // query, only the URL is stored.
      String url = queryString == null ? request.getRequestURL().toString() : request.getRequestURL() + "?" + queryString;
      if (log.isDebugEnabled()) {
        log.debug("Saved requested url: " + url);
      }
      BaseApplication.setSessionField(this.requestedUrlParameterName, url);
    }
  }

  /**
   * Stores url as the next after-login target.
   */
  public void saveRequestedUrl(String url) {
    // Overwrites the target whatever the request method is, unlike saveAfterLoginUrl.
    BaseApplication.setSessionField(this.requestedUrlParameterName, url);
  }

  public String getAfterLoginUrl() {
    // The saved URL is not cleared on read, so it stays the target until something overwrites it.
    String requestedUrl = (String) BaseApplication.getSessionField(this.requestedUrlParameterName);
    if (requestedUrl != null) {
      if (log.isDebugEnabled()) {
        log.debug("Found previously requested URL");
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Not found previously requestedURL, go to default URL");
      }
      requestedUrl = UrlUtil.getRootURI();
    }
    return requestedUrl;
  }

  /**
   * The server principal is stored first; the cookie then gets the principal when rememberMe is
   * true and null otherwise; the hook's result is discarded.
   */
  public void login(Object principal, boolean rememberMe) {
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(principal);
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setClientPrincipal(rememberMe ? principal : null);
    if (log.isDebugEnabled()) {
      log.debug("Logged in using explicit principal");
    }
    doOnLoginAction();
  }

  public void logout(String url) {
    HttpSession session = BaseApplication.getRequest().getSession();
    if (session != null) {
      // The old session's attributes are dropped here, before the principal is cleared and the URL
      // is saved below.
      session.invalidate();
    }
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetServerPrincipal();
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setClientPrincipal(null);
    // This becomes the next after-login target; a null url clears it, so the root URI is used
    // instead.
    BaseApplication.setSessionField(this.requestedUrlParameterName, url);
    if (log.isDebugEnabled()) {
      log.debug("Saved requested url: " + url);
    }
    if (log.isDebugEnabled()) {
      log.debug("Logged out");
    }
  }

  /**
   * Logs out as above and keeps logoutRedirectUrl (may be null) in the new session for
   * getLogoutResponseAction.
   */
  public void logout(String url, String logoutRedirectUrl) {
    logout(url);
    BaseApplication.setSessionField(this.logoutRedirectUrlParameterName, logoutRedirectUrl);
  }

  /**
   * Redirects to the URL kept by the last logout, or else to the after-login URL.
   */
  public ResponseAction getLogoutResponseAction() {
    String url = (String) BaseApplication.getSessionField(this.logoutRedirectUrlParameterName);
    // A null or empty value falls back to the after-login URL.
    if (StringUtils.isEmpty(url)) {
      url = getAfterLoginUrl();
    } else {
      // Cleared so it redirects only once; the next logout response without a new value uses the
      // after-login URL.
      BaseApplication.setSessionField(this.logoutRedirectUrlParameterName, null);
    }
    if (log.isDebugEnabled()) {
      log.debug("Response: redirect after logout to " + url);
    }
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }

  public void setOnLoginAction(Runnable onLoginAction) {
    this.onLoginAction = onLoginAction;
  }

  public void setLoginController(String loginController) {
    this.loginController = loginController;
  }

  public String getLoginController() {
    return loginController;
  }

  public void setLoginAction(String loginAction) {
    this.loginAction = loginAction;
  }

  public String getLoginAction() {
    return loginAction;
  }

 public void setLoginTemplate(String loginTemplate) {
    this.loginTemplate = loginTemplate;
  }

  public String getLoginTemplate() {
    return loginTemplate;
  }

  /**
   * URLs already saved under the old key are not found once the key changes.
   */
  public void setRequestedUrlParameterName(String requestedUrlParameterName) {
    this.requestedUrlParameterName = requestedUrlParameterName;
  }
}
