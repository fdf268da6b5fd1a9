/*
 * Serves as the root controller for the "WikiHelpWrapper" template and creates transactional
 * Action objects that build its component tree. Action.createTemplateComponent creates a Help
 * layout component and nests a WikiHelpWrapper_RootHtmlTemplateComponent inside it, with the
 * layout as parent. It fills one shared parameter map while the root component is pushed as the
 * builder context's current component. It returns the layout, not the root component, so the help
 * layout wraps the wiki help output.
 */
package jetbrains.charisma.wiki.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Help_LayoutComponent;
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

public class WikiHelpWrapper_RootHtmlTemplateController extends RootTemplateController {
  public WikiHelpWrapper_RootHtmlTemplateController() {
    super("WikiHelpWrapper");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // idParameterValue is ignored; every action gets a null id parameter and is always
    // transactional.
    Action action = new Action(windowId, this, idParameter, true);
    return action;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean isTransactional) {
      super("WikiHelpWrapper", windowId, actionFactory, isTransactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "WikiHelpWrapper";
      // Upper-cases the first character; "WikiHelpWrapper" is already capitalised, so the name is
      // unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The same map is given to the layout here and filled by the root component below, so the
      // layout sees whatever parameters the root adds.
      LayoutComponent layoutComponent = new Help_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Help");
      // Passing null parameters leaves the component to obtain them through fillTemplateParameters
      // rather than from the constructor.
      TemplateComponent templateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Push and pop bracket the fill so the root component is the context's current component
      // only while it fills the shared map.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
