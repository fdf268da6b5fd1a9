/*
 * Builds the "Unauthorized" error page for a request. createAction makes an Action with no object
 * id. The action's createTemplateComponent creates the "Error" layout and nests the page body
 * component inside it. It then fills the body's parameters while that body is the context's
 * current component, and returns the layout as the root to render. fillParameters adds a fixed
 * page title and a root CSS class.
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

public class Unauthorized_RootHtmlTemplateController extends RootTemplateController {

  public Unauthorized_RootHtmlTemplateController() {
    super("Unauthorized");
  }

  public ActionController createAction(String actionId, String objectContextPath) {
    // The page is not bound to any object, so the id parameter handed to the action is always
    // null.
    final IdParameter objectId = null;
    return new Unauthorized_RootHtmlTemplateController.Action(objectContextPath, this, objectId);
  }

  private static class Action extends TemplateActionController {

    public Action(String objectContextPath, ActionFactory actionFactory, IdParameter objectId) {
      super("Unauthorized", objectContextPath, actionFactory);
      setIdParameter(objectId);
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext cx) {
      String rootName = "Unauthorized";
      // Upper-cases the first character and keeps the rest; "Unauthorized" already starts with
      // "U", so the name comes out unchanged.
      rootName = StringUtils.substring(rootName, 0, 1).toUpperCase() + StringUtils.substring(rootName, 1);

      cx.setCurrentTemplateName(rootName);

      // The same map is given to the layout here and filled by the body component further down.
      Map<String, Object> params = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new Error_LayoutComponent(this, params);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      //  add current layout name to context
      cx.setCurrentLayoutName("Error");

      TemplateComponent templateComponent = new Unauthorized_RootHtmlTemplateComponent(this, layoutComponent, rootName, null);
      // The layout is linked to its body before the body's parameters are filled.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootName);
      // The push and pop bracket the fill, so lookups of the context's current component during
      // filling see this body; the pop restores the previous one.
      cx.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(params, cx);
      cx.popCurrentTemplateComponent();

      // The layout is returned rather than the body; rendering starts from the layout, which holds
      // the body as its nested component.
      return layoutComponent;
    }

    /**
     * Returns true so the page can be served to a request with no logged-in user.
     */
    public boolean allowAnonymous() {
      return true;
    }

    public void fillParameters(Map<String, Object> customMap, TBuilderContext cx) {
      MapSequence.fromMap(customMap).put("title", "Unauthorized");
      MapSequence.fromMap(customMap).put("rootClass", "errorPage");
    }
  }
}
