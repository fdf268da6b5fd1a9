/*
 * Registers the "PrintIssue" root page. Through its nested Action, it builds the component tree
 * for a request: a Print layout component wrapping a PrintIssue_RootHtmlTemplateComponent. The
 * action declares "issue" as its only parameter, and fillParameters adds a "title" entry derived
 * from the current component's issue.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.database.Entity;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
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

public class PrintIssue_RootHtmlTemplateController extends RootTemplateController {
  public PrintIssue_RootHtmlTemplateController() {
    super("PrintIssue");
  }

  /**
   * idParameterValue is not used, and the created action always gets a null id parameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("PrintIssue", windowId, actionFactory);

      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Only "issue" is listed, matching the single key that the root component's
      // initTemplateParameters reads from the action parameters.
      return new String[] {"issue"};
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "PrintIssue";

      // Upper-cases only the first character. For example, "printIssue" becomes "P" + "rintIssue",
      // while "PrintIssue" stays unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map is handed to the layout constructor and then filled by the root component
      // below.
      final Map<String,Object> templateParameters = MapSequence.fromMap(new HashMap<String,Object>());

      LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("Print");
      // The root component gets this action as its controller and the layout as its parent, with
      // null parameters, so it builds its parameters through the action branch.
      TemplateComponent templateComponent = new PrintIssue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Push and pop bracket the fill, so the current template component is the root during
      // filling. fillParameters relies on this to read "issue".
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      
      // The layout is returned rather than the root component, which stays reachable as the
      // layout's nested component.
      return layoutComponent;
    }

    public void fillParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
          // The title comes from the "Issue" persistent class instance for the current component's
          // issue entity, which is passed again to getTitle.
          MapSequence.fromMap(templateParameters).put("title", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getTitle((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    }
  }
}
