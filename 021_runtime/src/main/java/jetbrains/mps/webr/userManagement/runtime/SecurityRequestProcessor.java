/*
 * Decides, per web request, whether a principal must be established and what response, if any, to
 * return. isApplicable claims requests whose first URI element is a known action factory, a root
 * template or one of the reserved controllers "_events", "rest", "_rss" and "_persistent".
 * processRequest first tries HTTP Basic credentials, then lets anonymous-allowed targets through
 * with null, and otherwise logs in from the existing session, remembered client data or as guest
 * before choosing a forbidden, error, redirect or custom response per controller. Login state is
 * not kept in fields but in the "principalManager" bean, and successful logins end with the
 * "securityNavigator" bean's on-login action. Subclasses must supply the guest principal and may
 * override the Basic check and the access hooks.
 */
package jetbrains.mps.webr.userManagement.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public abstract class SecurityRequestProcessor implements RequestProcessor{
  /**
   * Header name and scheme prefix; the trailing space in the prefix lets substring after it yield
   * just the Base64 payload.
   */
  private static String AUTHORIZATION = "Authorization";
  private static String BASIC = "Basic ";

  protected static Log log = LogFactory.getLog(SecurityRequestProcessor.class);

  /**
   * Only stored and handed back through the accessors; nothing in this class reads it.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  /**
   * The checks are ORed with short-circuiting, so once a name matches the remaining bean lookups
   * are skipped; reserved names match case-insensitively, while container lookups get the raw
   * element.
   */
  public boolean isApplicable(RequestUri requestUri) {
    String controller = requestUri.getElement(0);
    boolean result = false;
    result = result || ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).containsFactory(controller);
    result = result || "_events".equalsIgnoreCase(controller);
    result = result || "rest".equalsIgnoreCase(controller);
    result = result || "_rss".equalsIgnoreCase(controller);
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
    // Basic credentials are applied before the anonymous check, so a valid header logs the user in
    // even on targets that allow anonymous access.
    if(BaseApplication.getRequest().getHeader(AUTHORIZATION) != null){
      tryBasicAuthentication(BaseApplication.getRequest().getHeader(AUTHORIZATION));
    }
    // Anonymous-allowed targets return null here, skipping principal resolution and every
    // controller branch below.
    if(requestToLogin(requestUri)){
      return null;
    }
    PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // Short-circuiting orders the attempts: remembered client data is tried only when not already
    // logged in, and guest only when that also fails; each successful attempt sets the server
    // principal as a side effect, even though the flag itself is only consulted in the last
    // branch.
    boolean principalNotFound = !(principalManager.isLoggedIn() || loginUsingClientInfo() || loginAsGuest());
    ResponseAction responseAction;
    String controllerName = requestUri.getElement(0);
    if ("_persistent".equalsIgnoreCase(controllerName)) {
      if (!allowPersistentFileAccess(requestUri)) {
        responseAction = ResponseFactory.getInstance().getForbiddenResponse("You have no access to requested file.");
      } else {
        responseAction = null;
      }
    } else if ("rest".equalsIgnoreCase(controllerName)) {
      // With the default hook returning true, REST always passes; an override returning false
      // yields the not-implemented error naming the application.
      if (!isRestAllowed(requestUri)) {
        responseAction = ResponseFactory.getInstance().getNotImplementedServerErrorResponse("REST API is disabled. Contact " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " administrator");
      } else {
        responseAction = null;
      }
    } else if ("_rss".equalsIgnoreCase(controllerName)) {
      // RSS requests pass with no response even when no principal could be found.
      responseAction = null;
    } else {
      // all other requests require authorization
      if (principalNotFound) {
        responseAction = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getRedirectToLoginAction();
      } else {
        // Authenticated requests fall to the subclass hook, which returns null by default.
        responseAction = getCustomResponse(requestUri);
      }
    }
    return responseAction;
  }

  public ResponseAction getCustomResponse(RequestUri requestUri) {
    return null;
  }

  public boolean allowPersistentFileAccess(RequestUri requestUri) {
    return true;
  }

  /*
   * Tests if REST API is allowed.
   * allowed: returns true
   * not allowed: REST requests get a "not implemented" server error response.
   */
  public boolean isRestAllowed(RequestUri requestUri) {
    return true;
  }

  /**
   * Returns true when the target may run without login. For "_events", the window's controller
   * decides: a TemplateActionController uses its allowAnonymous flag, any other controller passes
   * only for the "_heart_beat" event, and no window id means false. Otherwise a root template uses
   * its anonymous flag, an action factory always passes, and an unknown name gives false.
   */
  private boolean requestToLogin(RequestUri requestUri) {
    String name = requestUri.getElement(0);
    boolean allowWithoutLogin;
    if ("_events".equalsIgnoreCase(name)) {
      allowWithoutLogin = false;
      WindowManager windowManager = WindowManager.getWindowManager();
      String windowId = windowManager.getRequestWindowId();
      if (windowId != null) {
        ActionController actionController = windowManager.getActionController(windowId);
        if (actionController instanceof TemplateActionController) {
          allowWithoutLogin = ((TemplateActionController) actionController).allowAnonymous();
        } else if ("_heart_beat".equals(ControllerOperations.getEventName())) {
          allowWithoutLogin = true;
        }
      }
    } else {
      RootTemplateControllerContainer rootTemplateControllerContainer = (RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer");
      RootTemplateController templateController = rootTemplateControllerContainer.getRootTemplateController(name);
      if (templateController == null) {
        // Action factories always bypass login, but first try restoring a remembered principal so
        // one is available if the client stored it.
        ActionFactory action = ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).getFactory(name);
        if(action != null){
          PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
          if (!principalManager.isLoggedIn()) {
            loginUsingClientInfo();
          }
          return true;
        }
        return false;
      } else {
        allowWithoutLogin = templateController.getAllowAnonymous();
      }
    }

    return allowWithoutLogin;
  }

  /**
   * Expects "Basic <base64 of login:password>" and splits at the first colon, so "user:pa:ss"
   * gives login "user" and password "pa:ss"; another scheme or a missing colon returns false
   * without opening a session.
   */
  private boolean tryBasicAuthentication(String code){
    if(code.startsWith(BASIC)){
      String base64Auth = code.substring(BASIC.length());
      String auth = DecodeUtil.decode(base64Auth);
      int p = auth.indexOf(":");
      if(p >= 0){
        String login = auth.substring(0, p);
        String encodedPass = auth.substring(p + 1);

        // Records whether no session was current, so the finally block only closes a session this
        // call opened and leaves an outer one to its owner.
        boolean beganTransientSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession();
        boolean isRollback = true;
        try{
          final Object principal = doBasicAuthentication(login, encodedPass);
          // Flushes pending changes from the subclass check before the principal is used.
          DnqUtils.getCurrentTransientSession().flush();

          if (principal != null) {
            ((PrincipalManager)ServiceLocator.getBean("principalManager")).setServerPrincipal(principal);
            if (log.isDebugEnabled()) {
              log.debug("Logged in using basic authentification");
            }
            // The result is whatever the navigator's on-login action reports, not simply whether
            // the credentials matched.
            return ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
          } else {
            isRollback = false;
            return false;
          }
        }
        finally {
       if (beganTransientSession && transientSession.isOpened()) {
        if (isRollback) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
    }
      }
      }
    }
    return false;
  }

  /**
   * Runs the subclass hook inside a transaction and flushes before returning, so changes made
   * while producing the guest are written.
   */
  public Object getGuestPrincipal() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        Object guest = doGetGuestPrincipal();
        DnqUtils.getCurrentTransientSession().flush();
        return guest;
      }
    });
  }

  /**
   * A null result makes guest login fail, leaving the request without a principal.
   */
  protected abstract Object doGetGuestPrincipal();

  /**
   * By default no credentials are accepted, so Basic authentication never logs anyone in unless a
   * subclass overrides this.
   */
  protected Object doBasicAuthentication(String login, String encodedPass) {
    return null;
  }

  private boolean loginUsingClientInfo() {
    // The holder carries the principal out of the anonymous class, whose captured locals must be
    // final.
    final Wrappers._T<Object> clientUserPrincipal = new Wrappers._T<Object>(null);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Any exception from restoring the principal is logged and treated as no principal.
          clientUserPrincipal.value = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getClientPrincipal();
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error("Can't restore user principal from client", e);
          }
        }
        // The session is aborted after the read, so restoring the principal commits nothing.
        TransientStoreUtil.abort(DnqUtils.getCurrentTransientSession());
      }
    });
    if (clientUserPrincipal.value != null) {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(clientUserPrincipal.value);
      if (log.isDebugEnabled()) {
        log.debug("Logged in using remembered principal");
      }
      return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
    } else {
      return false;
    }
  }

  /**
   * Fails without touching the principal manager when the subclass provides no guest; otherwise
   * the result comes from the on-login action.
   */
  private boolean loginAsGuest() {
    Object guestPrincipal = getGuestPrincipal();
    if (guestPrincipal == null) {
      return false;
    }
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(guestPrincipal);
    if (log.isDebugEnabled()) {
      log.debug("Logged in as guest");
    }
    return ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
  }

}
