/*
 * Serves the ChromeFrameInstall page. createAction builds an Action, and the Action nests a
 * ChromeFrameInstall_RootHtmlTemplateComponent inside an Error layout and returns the layout. The
 * Action declares returnTo as its only action parameter, which the nested component reads in
 * initTemplateParameters. It is created non-transactional and allows anonymous users.
 */
package jetbrains.charisma.errors;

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

public class ChromeFrameInstall_RootHtmlTemplateController extends RootTemplateController {
  public ChromeFrameInstall_RootHtmlTemplateController() {
    super("ChromeFrameInstall");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is ignored; the page has no identifying parameter, so every action gets a
    // null id parameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, false);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("ChromeFrameInstall", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // returnTo is the name the nested component later looks up in getActionParameters.
      return new String[]{"returnTo"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ChromeFrameInstall";
      // Upper-cases the first character; for "ChromeFrameInstall" the name stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This one map goes both to the layout constructor and to fillTemplateParameters below, so
      // the layout is built on the same map the nested component fills.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new ChromeFrameInstall_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push makes this component current while its parameters are filled. The pop restores
      // the builder context before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the nested component, is returned as the root that gets rendered.
      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}
