/*
 * Serves the WikiHelpWrapper page as a root template controller. createAction ignores
 * idParameterValue and returns a transactional Action with a null id parameter.
 * Action.createTemplateComponent wraps the page in the "Help" layout. It creates the layout and
 * records its name on the builder context. It then builds the root component with the layout as
 * parent and nests it in the layout. Last, it fills the parameters while the root component is
 * pushed as current. The caller gets the layout, not the root component.
 */
package jetbrains.charisma.wiki;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.layouts.Help_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class WikiHelpWrapper_RootHtmlTemplateController extends RootTemplateController {

  public WikiHelpWrapper_RootHtmlTemplateController() {
    super("WikiHelpWrapper");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("WikiHelpWrapper", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "WikiHelpWrapper";
      // Upper-cases the first character. "WikiHelpWrapper" already starts with a capital, so it
      // stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map instance goes to the layout and, later, to fillTemplateParameters on the root
      // component.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      final LayoutComponent layoutComponent = new Help_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Help");
      // Null parameters are passed here; the parameters are supplied afterwards through
      // fillTemplateParameters.
      final TemplateComponent templateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push and pop bracket the fill, so the root component is the context's current
      // component during fillTemplateParameters and the previous one is restored afterwards.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
