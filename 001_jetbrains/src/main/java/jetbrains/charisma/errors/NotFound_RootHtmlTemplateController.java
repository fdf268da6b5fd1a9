/*
 * Serves the NotFound page, wiring its root template inside the Error layout. The controller's
 * createAction yields an Action that ignores any id. That Action first creates the layout over an
 * empty shared parameter map, then nests the NotFound component in it. It lets the component fill
 * the map while pushed on the builder context, and returns the layout as the root of the tree.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang3.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class NotFound_RootHtmlTemplateController extends RootTemplateController {
  public NotFound_RootHtmlTemplateController() {
    super("NotFound");
  }

  /**
   * No id is read from the request; idParameterValue is dropped and the action is built with a
   * null IdParameter and transactional set to true.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("NotFound", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "NotFound";
      // Capitalizes the first letter; "NotFound" already begins upper-case and stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // The layout must exist first, because the page component is constructed with it as its
      // layout and the layout then takes the page as its nested component.
      TemplateComponent templateComponent = new NotFound_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Returns true, so this error page is offered to anonymous requests.
     */
    public boolean allowAnonymous() {
      return true;
    }
  }
}
