/*
 * Turns a PrintIssueList request into a redirect to the PrintIssues page. The action keeps its id
 * value as "projectKey" and also takes a "query" parameter. On entry, each value is passed through
 * the typeConvertManager bean as a String. The values are then sent on as "folderId" and "q", the
 * names that the PrintIssues action reads.
 */
package jetbrains.charisma.smartui.printIssueList;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class PrintIssueList_DispatchAction extends ActionFactory {
  public PrintIssueList_DispatchAction() {
    super("PrintIssueList");
  }

  public ActionController createAction(final String idParameter, final String windowId) {
    return new PrintIssueList_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final String idParameter) {
      super("dispatchAction", windowId, actionFactory);

      // The raw id value is stored under "projectKey", which doEnterAction later reads back from
      // the action parameters.
      setIdParameter(new IdParameter("projectKey", idParameter));
    }

    protected String[] getActionParameterNames() {
      return new String[] {"projectKey", "query"};
    }

    protected ResponseAction doEnterAction() {
      // The PrintIssues URI is built with "folderId" as its id parameter. For example, projectKey
      // "ABC" and query "open" give a redirect that carries folderId ABC and q open. Each value is
      // converted to String by fromString and handed to its QueryParameter along with the same
      // converter.
      return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getHtmlTemplateUri("PrintIssues", "folderId", new QueryParameter("folderId", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)getActionParameters().get("projectKey")), String.class.getName())), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)getActionParameters().get("query")), String.class.getName())), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    }
  }
}
