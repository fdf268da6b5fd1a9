/*
 * Serves the "ChromeFrameInstall" page in the same shape as the Error page. An action wraps
 * ChromeFrameInstall_RootHtmlTemplateComponent in an Error layout and the two share one parameter
 * map. It differs in declaring the "returnTo" request parameter and in the title and root class it
 * supplies.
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

public class ChromeFrameInstall_RootHtmlTemplateController extends RootTemplateController {
  public ChromeFrameInstall_RootHtmlTemplateController() {
    super("ChromeFrameInstall");
  }

  /**
   * idParameterValue is never read, so each action is built with a null id parameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new ChromeFrameInstall_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("ChromeFrameInstall", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    /**
     * Declares "returnTo" as the only action parameter. The root component later reads it through
     * getActionParameters and filters it before use.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"returnTo"};
    }

    /**
     * The steps run in this order so the component has the layout as its parent and is the
     * builder's current component while fillTemplateParameters runs. The pop restores the previous
     * current component. The layout is returned as the top of the page.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ChromeFrameInstall";
      // This upper-cases the first character of the name and keeps the rest: "ChromeFrameInstall"
      // stays "ChromeFrameInstall". That name is the template name and the ref name used below.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      // The layout name is "Error" even though the template is ChromeFrameInstall, matching the
      // Error_LayoutComponent built above.
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new ChromeFrameInstall_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      return true;
    }

    /**
     * Supplies a fixed title and two root classes separated by a space.
     */
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "Outdated browser");
      MapSequence.fromMap(templateParameters).put("rootClass", "common errorPage");
    }
  }
}
