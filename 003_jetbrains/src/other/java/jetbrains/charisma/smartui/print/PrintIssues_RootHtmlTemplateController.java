/*
 * Maps a request to the PrintIssues page. createAction turns the id value into the "projectKey"
 * parameter of an Action. That Action's createTemplateComponent nests the PrintIssues component
 * inside a "Print" layout and fills the layout's parameters while the PrintIssues component is
 * current. It returns the layout as the root, and output is streamed.
 */
package jetbrains.charisma.smartui.print;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class PrintIssues_RootHtmlTemplateController extends RootTemplateController {
  public PrintIssues_RootHtmlTemplateController() {
    super("PrintIssues");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value from the request becomes "projectKey", the key that initTemplateParameters
    // reads.
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("PrintIssues", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These names match the two keys that
      // PrintIssues_RootHtmlTemplateComponent.initTemplateParameters takes from the action
      // parameters.
      return new String[]{"projectKey", "q"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "PrintIssues";
      // Only the first character is uppercased; the rest of "PrintIssues" is kept.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");
      // A null parameter map is passed; initTemplateParameters can still read "projectKey" and "q"
      // through this action.
      TemplateComponent templateComponent = new PrintIssues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // fillParameters below reads "title" from the current component, so PrintIssues must be
      // pushed before filling, and it is popped afterwards to restore the context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the inner component, is returned as the root; it holds the PrintIssues
      // component as its nested component.
      return layoutComponent;
    }

    @Override
    public boolean isStreamedOutput() {
      return true;
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // The layout gets body class "issueList" and the page title that onEnter stored in the
      // PrintIssues component's "title" variable.
      MapSequence.fromMap(templateParameters).put("bodyClass", "issueList");
      MapSequence.fromMap(templateParameters).put("title", (String)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("title"));
    }
  }

}
