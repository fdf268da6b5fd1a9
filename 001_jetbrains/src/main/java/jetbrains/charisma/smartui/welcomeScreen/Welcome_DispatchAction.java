/*
 * Builds the "Welcome" dispatch action, whose only work is to redirect the browser to the
 * Dashboard page. The factory creates one Action for each key and window. The Action records the
 * key as its projectKey id parameter and accepts projectKey and tab. On entry it turns those two
 * values into Dashboard query parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class Welcome_DispatchAction extends ActionFactory {
  public Welcome_DispatchAction()
  {
    super("Welcome");
  }
  
  public ActionController createAction(String key, String windowId) {
    return new Welcome_DispatchAction.Action(windowId, this, key);
  }
  
  
  private static class Action extends ActionController {
    
    public Action(String windowId, ActionFactory actionFactory, String key) {
      super("dispatchAction", windowId, actionFactory);
      // The key becomes the projectKey id parameter, which doEnterAction later reads back from the
      // action parameters.
      setIdParameter(new IdParameter("projectKey", key));
    }
    
    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "tab"};
    }
    
    protected ResponseAction doEnterAction() {
      // projectKey is renamed to the Dashboard folderName parameter and tab passes through under
      // its own name; each value is converted as a String through the typeConvertManager bean
      // before it is wrapped.
      return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[]{new QueryParameter("folderName", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)getActionParameters().get("projectKey"), String.class.getName()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("tab", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)getActionParameters().get("tab"), String.class.getName()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))}));
    }

  }
}
