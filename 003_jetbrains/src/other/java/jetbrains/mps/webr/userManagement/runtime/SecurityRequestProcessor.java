/*
 * Guards incoming requests by URI: isApplicable claims URIs whose first element names a known
 * action factory, root template or built-in controller, and processRequest tries Basic
 * authentication, lets anonymous-allowed targets through, then falls back to a remembered client
 * principal or a guest before choosing a response. Every successful login stores the principal on
 * the principal manager and calls doOnLoginAction on the security navigator. Store reads run in a
 * transient session that is committed or aborted here only when no session was current before the
 * call.
 */
package jetbrains.mps.webr.userManagement.runtime;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactoryContainer;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateControllerContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public abstract class SecurityRequestProcessor implements RequestProcessor {
  /**
   * Header checked for credentials; BASIC keeps its trailing space so substring(BASIC.length())
   * starts right at the credentials, and the startsWith test is case-sensitive.
   */
  private static String AUTHORIZATION = "Authorization";
  private static String BASIC = "Basic ";
  protected static Log log = LogFactory.getLog(SecurityRequestProcessor.class);
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public boolean isApplicable(RequestUri requestUri) {
    // Only the first path element decides; a URI whose first element is "rest" matches whatever
    // follows it. The checks are OR-ed, so once one is true the later bean lookups are skipped.
    String controller = requestUri.getElement(0);
    boolean result = false;
    result = result || ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).containsFactory(controller);
    result = result || "_events".equalsIgnoreCase(controller);
    result = result || "rest".equalsIgnoreCase(controller);
    result = result || "rest2".equalsIgnoreCase(controller);
    result = result || "_persistent".equalsIgnoreCase(controller);
    result = result || ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).containsTemplate(controller);
    return result;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    // The result of the Basic attempt is ignored; a successful attempt has already set the server
    // principal, which isLoggedIn sees below.
    if (BaseApplication.getRequest().getHeader(AUTHORIZATION) != null) {
      tryBasicAuthentication(BaseApplication.getRequest().getHeader(AUTHORIZATION));
    }

    // Targets that may be reached without logging in get no response action from this processor.
    if (requestToLogin(requestUri)) {
      return null;
    }
    // Order matters: an existing login skips both fallbacks, client info is tried before guest,
    // and guest only when client info fails. These attempts run for every controller, including
    // rest and _persistent, though only the last branch reads the flag.
    boolean principalNotFound = !((PrincipalManager) ServiceLocator.getBean("principalManager")).isLoggedIn()
        && !loginUsingClientInfo() && !loginAsGuest();
    String controllerName = requestUri.getElement(0);
    ResponseAction responseAction;
    // _persistent and rest/rest2 are decided only by the overridable hooks, not by whether a
    // principal was found.
    if ("_persistent".equalsIgnoreCase(controllerName)) {
      if (!allowPersistentFileAccess(requestUri)) {
        responseAction = ResponseFactory.getInstance().getForbiddenResponse("You have no access to requested file.");
      } else {
        responseAction = null;
      }
    } else if ("rest".equalsIgnoreCase(controllerName) || "rest2".equalsIgnoreCase(controllerName)) {
      if (isRestAllowed(requestUri)) {
        responseAction = null;
      } else {
        responseAction = ResponseFactory.getInstance().getNotImplementedServerErrorResponse("REST API is disabled. Contact " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " administrator");
      }
    } else {
      if (principalNotFound) {
        responseAction = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getRedirectToLoginAction();
      } else {
        responseAction = getCustomResponse(requestUri);
      }
    }
    return responseAction;
  }

  /**
   * Hook for subclasses; the default null means a logged-in request gets no response action from
   * this processor.
   */
  public ResponseAction getCustomResponse(RequestUri requestUri) {
    return null;
  }

  /**
   * Default allows every persistent file; an override returning false produces the forbidden
   * response.
   */
  public boolean allowPersistentFileAccess(RequestUri requestUri) {
    return true;
  }

  public boolean isRestAllowed(RequestUri requestUri) {    
    return true;
  }

  /**
   * Decides whether the request may skip the login checks, in one of two modes chosen by whether
   * the navigator has a login template.
   */
  private boolean requestToLogin(RequestUri requestUri) {
    String loginTemplate = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginTemplate();
    boolean allowWithoutLogin;
    if (loginTemplate == null) {
      // Without a login template, only the exact login controller and action pair, compared
      // case-insensitively with the first two URI elements, gets through.
      allowWithoutLogin = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginController().equalsIgnoreCase(requestUri.getElement(0)) &&
          ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getLoginAction().equalsIgnoreCase(requestUri.getElement(1));
    } else {
      String name = requestUri.getElement(0);
      // Event requests take the permission of their window; with no window id, or a controller
      // that is not a TemplateActionController, they are refused.
      if ("_events".equalsIgnoreCase(name)) {
        allowWithoutLogin = false;
        WindowManager windowManager = WindowManager.getWindowManager();
        String windowId = windowManager.getRequestWindowId();
        if (windowId != null) {
          ActionController actionController = windowManager.getActionController(windowId);
          if (actionController instanceof TemplateActionController) {
            allowWithoutLogin = ((TemplateActionController) actionController).allowAnonymous();
          }
        }
      } else {
        RootTemplateController templateController = ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).getRootTemplateController(name);
        // No template of that name: a known action factory always gets through, after an attempt
        // to restore the client principal, while an unknown name does not.
        if (templateController == null) {
          ActionFactory action = ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).getFactory(name);
          if (action != null) {
            if (!((PrincipalManager) ServiceLocator.getBean("principalManager")).isLoggedIn()) {
              loginUsingClientInfo();
            }
            return true;
          }
          return false;
        }
        allowWithoutLogin = templateController.getAllowAnonymous();
      }
    }
    return allowWithoutLogin;
  }

  /**
   * Returns doOnLoginAction's result on success, and false when the header lacks the prefix, the
   * decoded text has no colon, or no principal is found.
   */
  private boolean tryBasicAuthentication(String headerValue) {
    if (headerValue.startsWith(BASIC)) {
      String authString = headerValue.substring(BASIC.length());
      String encoded = DecodeUtil.decode(authString);
      // Splits at the first colon only, so decoded text "u:p:q" gives username "u" and password
      // "p:q".
      int semicolonIndex = encoded.indexOf(":");
      if (semicolonIndex >= 0) {
        String username = encoded.substring(0, semicolonIndex);
        String password = encoded.substring(semicolonIndex + 1);
        Object principal = null;        
        // Only when no session was current is the session committed or aborted here; an existing
        // caller session is left for the caller to finish.
        boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession $session = DnqUtils.beginTransientSession("tryBasicAuthentication_0" );
        try {
          principal = doBasicAuthentication(username, password);
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          if (principal != null) {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(principal);
            if (log.isDebugEnabled()) log.debug("Logged in using basic authentification");
            // Returning from inside try still runs the finally block, so a session opened here is
            // committed.
            return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
          }
        } catch (Throwable error) {
          if (startedTransaction) {
            TransientStoreUtil.abort(error, $session);
          }
          // Runtime exceptions pass through unchanged; checked exceptions and errors are wrapped
          // in a RuntimeException.
          if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
          }
          throw new RuntimeException(error);
        } finally {
          if (startedTransaction) {
            TransientStoreUtil.commit($session);
          }
        }
      }
    }

    return false;
  }

  /**
   * Runs doGetGuestPrincipal under the same session handling as Basic authentication, so
   * subclasses can read the store without opening a session themselves.
   */
  public Object getGuestPrincipal() {
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("getGuestPrincipal_0" );
    try {
      Object principal = doGetGuestPrincipal();
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      return principal;
    } catch (Throwable error) {
      if (startedTransaction) {
        TransientStoreUtil.abort(error, $session);
      }
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      throw new RuntimeException(error);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  protected abstract Object doGetGuestPrincipal();

  /**
   * Default finds nobody, so Basic authentication never logs anyone in unless a subclass overrides
   * this.
   */
  protected Object doBasicAuthentication(String username, String password) {
    return null;
  }

  private boolean loginUsingClientInfo() {
    Object clientUserPrincipal = null;
    boolean startedTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("loginUsingClientInfo_0" );
    try {
      // A failure to read the client principal is logged and treated as no principal, so
      // processRequest falls through to the guest login.
      try {
        clientUserPrincipal = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getClientPrincipal();
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Can't restore user principal from client", e);
        }
      }

      // the session was only needed for reading the principal
      if (startedTransaction) {
        // Aborting and then clearing the flag keeps the finally block from committing the same
        // session.
        TransientStoreUtil.abort($session);
        startedTransaction = false;
      }
    } catch (Throwable error) {
      if (startedTransaction) {
        TransientStoreUtil.abort(error, $session);
      }
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      throw new RuntimeException(error);
    } finally {
      if (startedTransaction) {
        TransientStoreUtil.commit($session);
      }
    }

    if (clientUserPrincipal != null) {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(clientUserPrincipal);
      if (log.isDebugEnabled()) log.debug("Logged in using remembered principal");
      return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
    }
    return false;
  }

  /**
   * A null guest principal means guest access is unavailable, and processRequest then redirects to
   * login.
   */
  private boolean loginAsGuest() {
    Object guestPrincipal = getGuestPrincipal();
    if (guestPrincipal == null) {
      return false;
    }
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(guestPrincipal);
    if (log.isDebugEnabled()) log.debug("Logged in as guest");
    return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
  }
}
