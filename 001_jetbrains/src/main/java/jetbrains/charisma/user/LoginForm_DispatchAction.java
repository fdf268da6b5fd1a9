/*
 * Redirects a login-form request to the "Login" template page. It reads "username" and
 * "bookmarklet" and converts each through the typeConvertManager bean. The username is always
 * passed on as a query parameter, and bookmarklet is added only when it converts to true.
 */
package jetbrains.charisma.user;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class LoginForm_DispatchAction extends ActionFactory {

  public LoginForm_DispatchAction() {
    super("LoginForm");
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
      return new String[]{"username", "bookmarklet"};
    }

    protected ResponseAction doEnterAction() {
      // The converted Boolean is unboxed by the negation, so a null result would throw
      // NullPointerException. Example: a bookmarklet value that converts to false yields a Login
      // URL carrying only username.
      if (!((Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("bookmarklet"), boolean.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter[]{new QueryParameter("username", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("username"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
      } else {
        // This branch runs only when bookmarklet converted to true, so the extra query parameter
        // always carries true; username is converted again the same way as above.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter[]{new QueryParameter("username", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("username"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("bookmarklet", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("bookmarklet"), boolean.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
      }
    }
  }
}
