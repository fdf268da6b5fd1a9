/*
 * Redirects a "Workspace" request to the Issue, Dashboard or Issues page, based on the folder,
 * issue and project parameters it receives. Action.doEnterAction reads the parameters and may
 * derive a tag query from the folder. It may also overwrite projectKey with the folder's project
 * short name, and it fills currentIssueId from the currentIssue entity. It then picks the
 * redirect: issue page first, then dashboard when there is no tag query, else the issue list
 * filtered by that query. The whole decision runs inside a transient store session, which the
 * method commits or aborts only when no session was active on entry.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.mps.webr.runtime.templateComponent.IdParameter;

import webr.framework.runtime.response.ResponseAction;

public class Workspace_DispatchAction extends jetbrains.mps.webr.runtime.templateComponent.ActionFactory {

  public Workspace_DispatchAction() {
    // "Workspace" is the name this factory registers its actions under.
    super("Workspace");
  }

  /**
   * Builds a new Action on each call, carrying the window id and the raw id parameter from the
   * request.
   */
  public jetbrains.mps.webr.runtime.templateComponent.ActionController createAction(String idParameter, String windowId) {
    return new Workspace_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends jetbrains.mps.webr.runtime.templateComponent.ActionController {

    public Action(String actionwindowId, final jetbrains.mps.webr.runtime.templateComponent.ActionFactory actionFactory, String idParameter) {
      // The controller runs under the action name "dispatchAction" and keeps a link back to the
      // factory that built it.
      super("dispatchAction", actionwindowId, actionFactory);

      // The raw id parameter is bound under the name projectKey, the same key the Dashboard and
      // Issues redirects read back.
      setIdParameter(new IdParameter("projectKey", idParameter));

    }

    protected ResponseAction doEnterAction() {

      // True only when no session was active on entry; only then does this method commit or abort
      // the session below.
      boolean applyTempSession0 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession() == null;

      // Called on every entry; the applyTempSession0 flag alone decides whether this method later
      // ends the session.
      TransientStoreSession tempSession0 = jetbrains.teamsys.dnq.runtime.util.DnqUtils.beginTransientSession("doEnterAction_0");

      try {
        // Stays empty unless the folder is a tag view, and an empty q later selects the Dashboard
        // redirect over the Issues one.
        String q = "";
        // The type converter turns the currentFolder string into an entity; if the folder is
        // missing, the whole folder block is skipped.
        Entity currentFolderEntity = (Entity) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentFolder"), "jetbrains.exodus.entitystore.Entity");
        if (!(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(currentFolderEntity, null))) {

          // For a tag view, q becomes "tag " plus the folder name, so a folder named bug yields
          // "tag bug"; a missing name gives "tag <no folder>".
          if (jetbrains.teamsys.dnq.runtime.util.DnqUtils._instanceOf(currentFolderEntity, "IssueViewWithTags")) {
            q = "tag " + (String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(currentFolderEntity, "name", java.lang.String.class, "<no folder>");

          }

          // The folder's project context decides which project the redirect targets; it may be
          // null, for example when no single project applies.
          Entity project = ((jetbrains.charisma.persistent.IssueViewImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(currentFolderEntity, "IssueView")).getProjectContext(currentFolderEntity);

          if (!(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(project, null))) {
            // Overwrites the incoming projectKey with the project's short name, so the later
            // Dashboard or Issues redirect uses the folder's project.
            super.getActionParameters().put("projectKey", ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString((String) com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(project, "shortName", java.lang.String.class, null)));

          }

          // Whenever a folder is given, this clears filterProject on the current user's profile,
          // whether or not a project was found above.
          com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics.setToOne(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(jetbrains.charisma.main.CurrentUserResidence.getResident(), "profile"), "filterProject", null);

        }

        // When no issue id was passed but an issue entity was, the id is taken from that entity so
        // the next check can redirect to it.
        if (org.apache.commons.lang.StringUtils.isEmpty((String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssueId"), "java.lang.String")) && !(com.jetbrains.teamsys.dnq.database.EntityOperations.equals((Entity) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssue"), "jetbrains.exodus.entitystore.Entity"), null))) {
          super.getActionParameters().put("currentIssueId", ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString(((jetbrains.charisma.persistent.IssueImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance((Entity) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssue"), "jetbrains.exodus.entitystore.Entity"), "Issue")).getId((Entity) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssue"), "jetbrains.exodus.entitystore.Entity"))));
        }

        // The redirect is chosen in this order: issue id set gives Issue?issueId=…; otherwise an
        // empty q gives Dashboard with projectKey; otherwise Issues with projectKey and q. For
        // example, a tag folder for project ABC and no issue yields Issues with projectKey=ABC and
        // q="tag bug".
        if (org.apache.commons.lang.StringUtils.isNotEmpty((String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssueId"), "java.lang.String"))) {
          return webr.framework.controller.ControllerOperations.getRedirectResponseAction(webr.framework.url.UrlUtil.getHtmlTemplateUri("Issue", "issueId", new jetbrains.mps.webr.runtime.uri.QueryParameter("issueId", (String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("currentIssueId"), "java.lang.String"), ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))));
        } else if (org.apache.commons.lang.StringUtils.isEmpty(q)) {
          return webr.framework.controller.ControllerOperations.getRedirectResponseAction(webr.framework.url.UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new jetbrains.mps.webr.runtime.uri.QueryParameter("projectKey", (String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), "java.lang.String"), ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))));
        } else {
          return webr.framework.controller.ControllerOperations.getRedirectResponseAction(webr.framework.url.UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new jetbrains.mps.webr.runtime.uri.QueryParameter("projectKey", (String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), "java.lang.String"), ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))), new jetbrains.mps.webr.runtime.uri.QueryParameter("q", q, ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")))));
        }
      } catch (Throwable t) {
        // The session is aborted only if this method opened it; a session owned by an outer caller
        // is left for that caller to handle.
        if (applyTempSession0) {
          TransientStoreUtil.abort(t, tempSession0);
        }
        // Checked throwables are wrapped in RuntimeException so the method keeps its unchecked
        // signature.
        throw (t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t));
      } finally {
        // On a normal return, the session this method opened is committed here after the redirect
        // has been built.
        if (applyTempSession0) {
          TransientStoreUtil.commit(tempSession0);
        }
      }
    }

    /**
     * Declares the parameter names this action accepts; doEnterAction itself reads only
     * currentFolder, currentIssue, currentIssueId and projectKey.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"currentFolder", "currentIssue", "commentToReply", "quickSearch", "q", "currentUserFilter", "currentIssueId", "projectKey"};
    }

  }
}
