/*
 * Decides where the browser goes right after a login attempt. If the session holds no
 * "lastLoginError", its single action redirects to the "returnTo" parameter when that value is a
 * relative reference, and otherwise to the after-login URL from the securityNavigator bean. If an
 * error is recorded, it redirects to the "Ring" template page instead.
 */
package jetbrains.charisma.user;

import java.net.URI;
import java.net.URISyntaxException;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class AfterLogin_DispatchAction extends ActionFactory {

  public AfterLogin_DispatchAction() {
    super("AfterLogin");
  }

  public ActionController createAction(String actionParameters, String actionName) {
    return new Action(actionName, this, actionParameters);
  }

  private static class Action extends ActionController {
    public Action(String actionName, ActionFactory actionFactory, String idValue) {
      super("dispatchAction", actionName, actionFactory);
      setIdParameter(null);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"returnTo"};
    }

    protected ResponseAction doEnterAction() {
      // An absent or empty error string counts as a successful login.
      if (isEmpty((String) BaseApplication.getSessionField("lastLoginError", true))) {
        // The raw request value is converted to a String through the typeConvertManager bean
        // before it is checked.
        String returnTo = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("returnTo"), String.class.getName());
        return ControllerOperations.getRedirectResponseAction(isNotEmpty(returnTo) && isLocalUrl(returnTo) ? returnTo : ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
      } else {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Ring", "", new QueryParameter[]{}));
      }
    }

    public static boolean isNotEmpty(String str) {
      return str != null && str.length() > 0;
    }

    public static boolean isEmpty(String str) {
      return str == null || str.length() == 0;
    }

    private static boolean isLocalUrl(String url) {
      // A value starting with "//" is a scheme-relative reference that names another host, so it
      // is rejected before parsing.
      if (url.startsWith("//")) {
        return false;
      }
      try {
        // Only references with no scheme and no authority pass; text that java.net.URI cannot
        // parse returns false.
        URI uri = new URI(url);
        return uri.getScheme() == null && uri.getAuthority() == null;
      } catch (URISyntaxException e) {
        return false;
      }
    }
  }
}
