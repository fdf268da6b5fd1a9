/*
 * Builds the action behind the UnsupportedBrowser root page. createAction returns an Action, and
 * when that action's component is requested it creates the Error layout, nests an
 * UnsupportedBrowser_RootHtmlTemplateComponent inside it, records the template and layout names on
 * the builder context, and lets the nested component fill a parameter map that the layout also
 * holds. The layout is what gets returned, so the page renders inside the error layout.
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

public class UnsupportedBrowser_RootHtmlTemplateController extends RootTemplateController {
  public UnsupportedBrowser_RootHtmlTemplateController() {
    super("UnsupportedBrowser");
  }

  /**
   * The first argument is ignored; every action gets a null id parameter and is created as
   * non-personal.
   */
  public ActionController createAction(String s, String w) {
    IdParameter idParam = null;
    return new Action(w, this, idParam, false);
  }

  private static class Action extends TemplateActionController {
    public Action(String w, ActionFactory templateFactory, IdParameter idParam, boolean isPersonal) {
      super("UnsupportedBrowser", w, templateFactory, isPersonal);
      setIdParameter(idParam);
    }

    /**
     * The page accepts a single request parameter, returnTo.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"returnTo"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext __cntx__) {
      String rootTemplateName = "UnsupportedBrowser";
      // Upper-cases the first character; "UnsupportedBrowser" already starts with a capital, so
      // the name stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      __cntx__.setCurrentTemplateName(rootTemplateName);
      // This map goes to both the layout and the nested component, so values the component fills
      // in later are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layout = new Error_LayoutComponent(this, templateParameters);
      layout.setRefName(layout.getTemplateName());
      __cntx__.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new UnsupportedBrowser_RootHtmlTemplateComponent(this, layout, rootTemplateName, null);
      layout.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed as current only while it fills parameters and is popped straight
      // after, leaving the context stack as it was.
      __cntx__.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, __cntx__);
      __cntx__.popCurrentTemplateComponent();
      return layout;
    }

    /**
     * Reports that anonymous access to this page is allowed.
     */
    public boolean allowAnonymous() {
      return true;
    }
  }
}
