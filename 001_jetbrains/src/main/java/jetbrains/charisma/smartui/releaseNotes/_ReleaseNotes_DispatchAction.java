/*
 * Handles the "_ReleaseNotes" action by redirecting to the ReleaseNotes HTML template. The id from
 * the URL is kept as "projectKey" and, together with the optional "q" parameter, is converted to a
 * String by the typeConvertManager bean. It is then passed on in the redirect as "folderId" and
 * "q".
 */
package jetbrains.charisma.smartui.releaseNotes;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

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
      // The path id is stored under "projectKey", which is the name that doEnterAction reads back
      // from getActionParameters.
      setIdParameter(new IdParameter("projectKey", idParameter));
    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "q"};
    }

    protected ResponseAction doEnterAction() {
      // The redirect renames projectKey to folderId, so the ReleaseNotes controller receives the
      // project key as its folder id; q is carried over under the same name, and each
      // QueryParameter gets the same converter for encoding.
      return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("q"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    }
  }
}
