/*
 * Serves the "WikiHelpWrapper" page as a root template. Each request gets an Action whose
 * component tree is a Help layout with a wrapper component nested inside it. The layout, not the
 * wrapper, is returned as the root.
 */
package jetbrains.charisma.wiki;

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

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("WikiHelpWrapper", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName;
      rootTemplateName = "WikiHelpWrapper";
      // Upper-cases the first character and keeps the rest of the name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      // The root template name is stored in the context before any component is created.
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the wrapper share this parameter map, which fillTemplateParameters fills
      // below.
      LayoutComponent layoutComponent = new Help_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("Help");
      // The wrapper's parent is the layout, and it is also set as the layout's nested component,
      // so rendering the layout renders the wrapper inside it.
      TemplateComponent templateComponent = new jetbrains.charisma.wiki.WikiHelpWrapper_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The wrapper is made current only while its parameters are filled, then popped so the
      // context is back to its earlier state before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
