/*
 * Handles a login form action by reading its "login" and "password" parameters and passing them to
 * the JBA authentication module inside a transaction. On success it signs the user in and
 * redirects to the after-login address; on failure it redirects to the Login template with the
 * username kept. The factory registers under its action name and builds one controller for each
 * window.
 */
package jetbrains.youtrack.jba.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.authentication.LoginContext;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.jba.main.JbaAuthenticationModule;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class JbaRegistrationConitue_DispatchAction extends ActionFactory {
  public JbaRegistrationConitue_DispatchAction() {
    super("JbaRegistrationConitue");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The controller's id parameter is always set to null, whatever value the factory passes in.
      setIdParameter(null);
    }

    /**
     * These names are the keys that doEnterAction later reads from getActionParameters().
     */
    protected String[] getActionParameterNames() {
      return new String[]{"login", "password"};
    }

    protected ResponseAction doEnterAction() {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
        public ResponseAction invoke() {
          // Both raw parameter strings are converted to String by the type converter and wrapped
          // in a LoginContext; the result is the matching user entity, or null when authentication
          // fails.
          Entity user = ((JbaAuthenticationModule) ServiceLocator.getBean("jbaAuthenticationModule")).authenticate(new LoginContext((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("login"), String.class.getName()), (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("password"), String.class.getName())));
          if (!(EntityOperations.equals(user, null))) {
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
            // The session login happens before the redirect is built, and the target is the
            // navigator's after-login URL.
            return ControllerOperations.getRedirectResponseAction(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
          } else {
            // On failure only the entered login goes back, as the "username" query parameter, so
            // the form can be refilled; the password is not carried.
            return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter[]{new QueryParameter("username", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(getActionParameters().get("login"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}));
          }
        }
      });
    }
  }
}
