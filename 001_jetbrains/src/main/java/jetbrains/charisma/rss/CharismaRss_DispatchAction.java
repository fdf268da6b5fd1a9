/*
 * Registers under the name "CharismaRss" and gives each request its own controller, which turns an
 * "action" query parameter into a redirect to an RSS template URI. Every parameter is read as a
 * raw string and converted through the "typeConvertManager" bean, looked up again at each use. The
 * action value is checked against five names in a fixed order, and the first match builds the
 * redirect. Only the "listComments" branch touches storage: inside a transaction it can fill in
 * "issueId" from an "issue" entity before redirecting.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class CharismaRss_DispatchAction extends ActionFactory {
  public CharismaRss_DispatchAction() {
    super("CharismaRss");
  }

  /**
   * Builds a new controller on each call, bound to the given window id and carrying the raw id
   * parameter.
   */
  public ActionController createAction(String idParameter, String windowId) {
    return new CharismaRss_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The id parameter is stored under the name "action", which is the same key that
      // doEnterAction reads to pick a branch.
      this.setIdParameter(new IdParameter("action", idParameter));
    }

    /**
     * Lists the request parameters the controller accepts, and getActionParameters exposes them to
     * the branches below by these keys.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"action", "issueId", "issue", "projectKey", "query", "p", "q"};
    }

    /**
     * Matching ignores case, so "ISSUES" takes the "issues" branch. An action value that matches
     * none of the five names gets null, and no redirect is built.
     */
    protected ResponseAction doEnterAction() {
      if ("listComments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        // The issue entity is resolved and its id is read inside a transaction.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Fills "issueId" only when "issue" converts to a non-null entity and "issueId"
            // converts to null. An explicit issueId is therefore kept even when an issue is also
            // given.
            if (!(EntityOperations.equals((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) Action.this.getActionParameters().get("issue"), Entity.class.getName()), null)) && (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) Action.this.getActionParameters().get("issueId"), String.class.getName()) == null) {
              // Writes the issue's id back into the action parameters as a string, so the redirect
              // built after the transaction can read it under "issueId".
              Action.this.getActionParameters().put("issueId", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) Action.this.getActionParameters().get("issue"), Entity.class.getName()), "Issue")).getId((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) Action.this.getActionParameters().get("issue"), Entity.class.getName()))));
            }
          }
        });
        // Points to the "IssueComments" template and passes the issue id along as its "issueId"
        // query parameter.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("IssueComments", QueryParameter.newQueryParameter("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issueId"), String.class.getName()))));
      }
      // Maps the longer parameter names onto the template's short ones: projectKey becomes "p" and
      // query becomes "q".
      if ("listIssuesByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()))));
      }
      // Redirects to the same "Issues" template as "listIssuesByQuery", but takes "p" and "q"
      // directly from the request.
      if ("issues".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("q"), String.class.getName()))));
      }
      // Works the same way as the "listIssuesByQuery" branch, but targets the "Comments" template.
      if ("listCommentsByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("query"), String.class.getName()))));
      }
      // Short-name form of "listCommentsByQuery", which passes "p" and "q" through to "Comments"
      // unchanged.
      if ("comments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("q"), String.class.getName()))));
      }
      return null;
    }
  }
}
