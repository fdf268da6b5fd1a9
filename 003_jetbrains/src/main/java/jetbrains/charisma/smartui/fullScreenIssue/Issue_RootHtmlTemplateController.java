/*
 * Serves the full-screen "Issue" page: the controller turns an issueId value into an Action, and
 * the Action builds the component tree, fills page parameters and checks access. The issue page
 * component is nested inside a SmartUI layout component that is handed the same parameter map. The
 * layout, not the issue component, is what gets returned for rendering. Access checks and
 * parameter lookups read the issue from whichever template component is current on the builder
 * context, so they depend on that component having been pushed first.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Issue_RootHtmlTemplateController extends RootTemplateController {

  // --------------------------------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------------------------------

  public Issue_RootHtmlTemplateController() {
    super("Issue");
  }

  /**
   * Wraps the raw id value under the name issueId, which matches the first name listed by
   * getActionParameterNames.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  // --------------------------------------------------------------------------------------------
  // Action Class
  // --------------------------------------------------------------------------------------------

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Issue", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issueId", "projectKey", "query", "replyTo"};
    }

    /**
     * Evaluates the READ operation against the issue held by the current template component. It
     * casts that component to Issue_RootHtmlTemplateComponent, so it must run while that component
     * is current, as createTemplateComponent arranges.
     */
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return ((IssueImpl)DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isAccessible(OperationImpl.READ.get(), ((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIssue());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {

      // Builds the title as the summary, a " : " separator and the issue id; e.g. summary "Crash
      // on save" with id "ABC-12" gives "Crash on save : ABC-12". The issue is read from the
      // myIssue template variable, not from the issueId parameter.
      MapSequence.fromMap(templateParameters).put("title", ((String)PrimitiveAssociationSemantics.get(((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue")), "summary", String.class, null)) + " : " + ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue")), "Issue")).getId(((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue"))));
      MapSequence.fromMap(templateParameters).put("issue", ((Entity)((Issue_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("myIssue")));

    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issue";
      // Upper-cases only the first character; for "Issue" the result is unchanged, since "I" +
      // "ssue" gives "Issue".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout is given the same map that fillTemplateParameters writes into below, so
      // anything written there is visible to the layout.
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links both directions: the page component is created with its layout, and the layout is
      // told about its nested component.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushing must come before filling and the access check, because both read
      // getCurrentTemplateComponent and cast it to the issue page component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, null is returned in place of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // Returns the outer layout, which wraps the issue component, after the previous current
      // component has been restored.
      return layoutComponent;
    }

  }

}
