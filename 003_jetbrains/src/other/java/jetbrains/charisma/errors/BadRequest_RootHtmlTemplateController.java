/*
 * Registers the "BadRequest" root template and makes, for each window, an action that builds the
 * malformed-URL page. createTemplateComponent places a BadRequest component inside an Error layout
 * and links the two. With the component current, it fills the parameter map the layout shares,
 * then returns the layout as the root. The action lets anonymous users through and supplies a
 * title and CSS classes.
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

@SuppressWarnings({"SuspiciousMethodCalls", "unused"})
public class BadRequest_RootHtmlTemplateController extends RootTemplateController {
  public BadRequest_RootHtmlTemplateController() {
    super("BadRequest");
  }

  // idParameterValue is not read; every action receives a null IdParameter.
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("BadRequest", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "BadRequest";
      // The first character is upper-cased and the rest is kept. For example, "BadRequest" stays
      // "BadRequest", and that value is used as the context's template name and as the ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout holds the same map that is filled in place below, so whatever
      // fillTemplateParameters adds becomes visible to the layout.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new BadRequest_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout points to the component as its nested template, and the component gets the
      // capitalised name as its ref name.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed as current only while its parameters are filled, and popped before
      // the layout is returned as the root.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Returning true lets the page be shown to users who are not logged in.
     */
    public boolean allowAnonymous() {
      return true;
    }

    /**
     * Writes the page title and the root CSS classes into the map the Error layout shares.
     */
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "400 - Bad request");
      MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error404");
    }
  }
}
