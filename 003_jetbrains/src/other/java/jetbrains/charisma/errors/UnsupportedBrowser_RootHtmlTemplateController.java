/*
 * Serves the UnsupportedBrowser page. createAction makes an Action, and its
 * createTemplateComponent builds the page inside the Error layout. The layout component is created
 * first with a shared parameter map, and the page component is nested inside it. The page then
 * fills that map while it is pushed as the current template component in the builder context. The
 * action allows anonymous users and declares one parameter, returnTo.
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

@SuppressWarnings("unchecked")
public class UnsupportedBrowser_RootHtmlTemplateController extends RootTemplateController {
  public UnsupportedBrowser_RootHtmlTemplateController() {
    super("UnsupportedBrowser");
  }

  /**
   * Neither argument string is parsed for an id; the action always gets a null id parameter, the
   * given window id and this controller as its factory.
   */
  public ActionController createAction(String idParameterString, String windowId) {
    IdParameter idParameter = null;
    return new UnsupportedBrowser_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("UnsupportedBrowser", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * returnTo is the only parameter name the action declares.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"returnTo"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "UnsupportedBrowser";
      // Upper-cases the first character and keeps the rest; "UnsupportedBrowser" already starts
      // with a capital, so the name comes out unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout receives the same map that fillTemplateParameters fills below, so values the
      // page adds are held in the map the layout was given.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new UnsupportedBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the page into the layout, which is how the returned layout reaches the page.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page is made current only while it fills the parameters and is popped right after,
      // leaving the context's stack as it was before the push.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // Returns the layout rather than the page component.
      return layoutComponent;
    }

    /**
     * The page can be served without a logged-in user.
     */
    public boolean allowAnonymous() {
      return true;
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Sets the page title, and a rootClass value made of two space-separated names.
      MapSequence.fromMap(templateParameters).put("title", "Unsupported Browser");
      MapSequence.fromMap(templateParameters).put("rootClass", "common errorPage");
    }
  }
}
