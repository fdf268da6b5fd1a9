/*
 * Serves the DiskSpaceExhausted page. createAction builds an Action, and the Action nests a
 * DiskSpaceExhausted_RootHtmlTemplateComponent inside an Error layout and returns the layout for
 * rendering. Unlike the ChromeFrameInstall action, this one is created transactional and declares
 * no action parameters. It allows anonymous users.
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

public class DiskSpaceExhausted_RootHtmlTemplateController extends RootTemplateController {
  public DiskSpaceExhausted_RootHtmlTemplateController() {
    super("DiskSpaceExhausted");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is not used; every action gets a null id parameter and is transactional.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("DiskSpaceExhausted", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DiskSpaceExhausted";
      // Upper-cases the first character, which leaves "DiskSpaceExhausted" as it is.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map goes to the layout and to fillTemplateParameters below, so the layout is
      // built on the parameters the nested component fills.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new DiskSpaceExhausted_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushing before filling and popping after keeps the component current in the builder
      // context only while its parameters are filled.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // Returning the layout makes it the root of the rendered page, with the component nested
      // inside.
      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}
