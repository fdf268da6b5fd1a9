/*
 * Registers the "AccessDenied" root template and makes, for each window, an action that assembles
 * the access-denied page. createTemplateComponent nests an AccessDenied component inside an Error
 * layout and links the two both ways. With the component pushed as current, it fills the parameter
 * map the layout shares, then returns the layout as the root to render. The action lets anonymous
 * users through and supplies a title and a CSS root class.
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
public class AccessDenied_RootHtmlTemplateController extends RootTemplateController {
  public AccessDenied_RootHtmlTemplateController() {
    super("AccessDenied");
  }

  // idParameterValue is not read; every action receives a null IdParameter, so the page depends on
  // no entity id.
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("AccessDenied", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "AccessDenied";
      // The first character is upper-cased and the rest is kept. For example, "AccessDenied" stays "AccessDenied",
      // and that value is used as the context's template name and as the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout is given the same map that is filled in place below, so whatever
      // fillTemplateParameters adds is visible to the layout through its own reference.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // The component is built with the action and the layout as parent, and null parameters; its
      // parameters then come through initTemplateParameters and the fill step.
      TemplateComponent templateComponent = new AccessDenied_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushing makes the new component current while its parameters are filled; the matching pop
      // restores the context before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Returning true lets the page be shown without a logged-in user, a case the component's "not
     * logged in" text handles.
     */
    public boolean allowAnonymous() {
      return true;
    }

    /**
     * Writes the page title and the root CSS classes into the shared map that the Error layout
     * also holds.
     */
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "access denied");
      MapSequence.fromMap(templateParameters).put("rootClass", "errorPage error403");
    }
  }
}
