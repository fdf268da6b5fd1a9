/*
 * Controller for the "NotFound" root template. Its actions build an Error layout that wraps a
 * NotFound page component. createTemplateComponent sets the template name, creates the layout over
 * a new parameter map, records "Error" as the layout name and creates the page component as the
 * layout's child. It then links the two, and fills the parameters while the page component is
 * pushed as current before returning the layout. Anonymous access is allowed, and fillParameters
 * supplies the "404 - not found" title and root CSS class.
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

@SuppressWarnings("unused")
public class NotFound_RootHtmlTemplateController extends RootTemplateController {
  public NotFound_RootHtmlTemplateController() {
    super("NotFound");
  }

  /**
   * Each call returns a new Action for the window, with a null id parameter.
   */
  public ActionController createAction(String idValue, String windowId) {
    IdParameter id = null;
    return new Action(windowId, this, id);
  }


  private static class Action extends TemplateActionController {
    public Action(String windowId, final ActionFactory actionFactory, IdParameter idParameter) {
      super("NotFound", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootName = "NotFound";
      // The first character is upper-cased and the rest kept: "NotFound" stays "NotFound", used as both
      // template name and ref name.
      rootName = StringUtils.capitalize(rootName);
      builderContext.setCurrentTemplateName(rootName);
      // The layout and the root component share this map, so whatever the root fills becomes the
      // layout's parameters.
      final Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent l = new Error_LayoutComponent(this, layoutParameters);
      l.setRefName(l.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // Created with this action as controller, the layout as parent and null parameters.
      TemplateComponent rootTemplateComponent = new NotFound_RootHtmlTemplateComponent(this, l, rootName, null);
      l.setNestedTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.setRefName(rootName);
      // The push before the fill and the pop after it must stay paired, so the root is current
      // only during the fill.
      builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.fillTemplateParameters(layoutParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return l;
    }

    /**
     * Returning true lets users who are not logged in see the page.
     */
    public boolean allowAnonymous() {
      return true;
    }

    public void fillParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
      // The layout parameters get the page title and the root element's CSS classes, "errorPage
      // error404".
      MapSequence.fromMap(layoutParameters).put("title", "404 - not found");
      MapSequence.fromMap(layoutParameters).put("rootClass", "errorPage error404");
    }
  }
}
