/*
 * Serves the "Error" page. The controller creates a fresh action for each call, and that action
 * builds an Error layout with an Error_RootHtmlTemplateComponent as its nested content. The layout
 * and the root component share the one parameter map created in createTemplateComponent. The root
 * component fills that map while it is pushed as the builder's current component.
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

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Error_RootHtmlTemplateController extends RootTemplateController {
  public Error_RootHtmlTemplateController() {
    super("Error");
  }

  /**
   * The id value is never read, so every action gets a null id parameter and the page does not
   * depend on any id in the request.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Error_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Error", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    /**
     * The order of steps matters. The layout is created first so the root component can take it as
     * its parent. The component is pushed before fillTemplateParameters so that lookups of the
     * current component resolve to it, and it is popped afterwards. The layout, not the root
     * component, is returned, so it is the top of what gets rendered.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Error";
      // This upper-cases the first character and keeps the rest: "Error" stays "Error". That is the
      // template name and the ref name used below.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new Error_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Returns true, so this action reports that it accepts requests from users who have not logged
     * in.
     */
    public boolean allowAnonymous() {
      return true;
    }

    /**
     * Puts a fixed "title" and a fixed "rootClass" into whatever map the caller passes.
     */
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "internal error");
      MapSequence.fromMap(templateParameters).put("rootClass", "bsod");
    }
  }
}
