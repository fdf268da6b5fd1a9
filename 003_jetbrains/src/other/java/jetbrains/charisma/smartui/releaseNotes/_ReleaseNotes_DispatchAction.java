/*
 * Registers the "_ReleaseNotes" action. Its controller reads the projectKey and q request
 * parameters, converts each to a String through the typeConvertManager bean and hands them to
 * _ReleaseNotesCalculator.export. The ResponseAction that export returns then writes the page.
 */
package jetbrains.charisma.smartui.releaseNotes;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;

public class _ReleaseNotes_DispatchAction extends ActionFactory {

  public _ReleaseNotes_DispatchAction() {
    super("_ReleaseNotes");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The id segment of the action request is bound to projectKey, so the project can come from
      // the request path.
      setIdParameter(new IdParameter("projectKey", idParameter));
    }

    protected String[] getActionParameterNames() {
      // The framework collects these two names into getActionParameters, which doEnterAction reads
      // by the same keys.
      return new String[]{"projectKey", "q"};
    }

    protected ResponseAction doEnterAction() {
      return _ReleaseNotesCalculator.export((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName()), (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("q"), String.class.getName()));
    }
  }
}
