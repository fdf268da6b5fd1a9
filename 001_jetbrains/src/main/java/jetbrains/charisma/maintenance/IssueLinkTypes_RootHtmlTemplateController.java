/*
 * Routes the "IssueLinkTypes" page to a transactional action that builds the page's component
 * tree. The action sets the current template and layout names, creates a SmartAdmin layout, nests
 * the root IssueLinkTypes component inside it, and fills the root's parameters into the layout's
 * parameter map. It then checks access: when access is denied it saves the requested URL through
 * the security navigator and returns null, and otherwise it returns the layout as the component to
 * render.
 */
package jetbrains.charisma.maintenance;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinkTypes_RootHtmlTemplateController extends RootTemplateController {
  public IssueLinkTypes_RootHtmlTemplateController() {
    super("IssueLinkTypes");
  }
  /**
   * The action is always created with no id parameter and with transactional set to true, for any
   * idParameterValue.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new IssueLinkTypes_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("IssueLinkTypes", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    /**
     * Order matters here: the root must be nested in the layout and pushed as the current
     * component before fillTemplateParameters and hasAccess run, because both read state from the
     * builder context.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueLinkTypes";
      // The first character is upper-cased and the rest is kept: "IssueLinkTypes" stays whole. This value
      // is used as the current template name and as the root's ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the root share one templateParameters map, so values the root fills in,
      // such as the title, reach the layout.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new IssueLinkTypes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, the full request URL and query string are saved before null is
      // returned, and the root stays pushed on the builder context.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // The root is popped only on the success path, just before the layout is returned as the top
      // of the tree.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
