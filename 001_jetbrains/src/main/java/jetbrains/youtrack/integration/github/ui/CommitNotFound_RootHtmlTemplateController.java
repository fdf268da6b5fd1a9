/*
 * Serves the CommitNotFound page: createAction builds an Action per request, and that Action
 * assembles the component tree shown inside the Error layout. The action declares issueId and sha
 * as its parameter names, carries no id parameter and is transactional. createTemplateComponent
 * records the template and layout names on the builder context, nests the page in the layout, and
 * fills parameters while the page sits on the context stack.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class CommitNotFound_RootHtmlTemplateController extends RootTemplateController {

  public CommitNotFound_RootHtmlTemplateController() {
    super("CommitNotFound");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is never read, so every action gets a null id parameter and
    // transactional set to true.
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("CommitNotFound", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"issueId", "sha"};
    }

    @Override
    @SuppressWarnings("unchecked")
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CommitNotFound";
      // Upper-cases the first character and keeps the rest, so "commitNotFound" would become
      // "CommitNotFound"; the literal here already starts upper-case and passes through unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);

      builderContext.setCurrentTemplateName(rootTemplateName);

      // One map instance goes to both the layout and fillTemplateParameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");

      TemplateComponent templateComponent = new CommitNotFound_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed before filling and popped right after, so the page is the current component only
      // while its parameters are filled.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      builderContext.popCurrentTemplateComponent();

      // The layout, with the page nested in it, is the root handed back.
      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}
