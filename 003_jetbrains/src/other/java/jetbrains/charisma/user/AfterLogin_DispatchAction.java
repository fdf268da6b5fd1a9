/*
 * Redirects a user once login is done. The AfterLogin factory builds an Action whose doEnterAction
 * asks the securityNavigator bean for the after-login URL and answers with a redirect to that URL.
 */
package jetbrains.charisma.user;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

public class AfterLogin_DispatchAction extends ActionFactory {
  public AfterLogin_DispatchAction() {
    super("AfterLogin");
  }

  public ActionController createAction(final String idParameter, final String windowId) {
    return new AfterLogin_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    /**
     * The incoming id parameter is accepted but not stored, and the id parameter is always set to
     * null.
     */
    public Action(final String windowId, final ActionFactory actionFactory, final String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    protected ResponseAction doEnterAction() {
      // The bean is looked up by name on every entry instead of being held in a field.
      SecurityNavigator securityNavigator = ((SecurityNavigator)ServiceLocator.getBean("securityNavigator"));
      return ControllerOperations.getRedirectResponseAction(securityNavigator.getAfterLoginUrl());
    }
  }
}
