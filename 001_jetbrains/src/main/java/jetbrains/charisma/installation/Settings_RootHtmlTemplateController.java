/*
 * Serves requests for the Settings page: each action builds a SmartAdmin layout that wraps a
 * Settings page component and returns the layout as the page root. Access is checked after the
 * page has filled its parameters. If access is denied, the requested URL is recorded for the
 * security navigator and no component is returned.
 */
package jetbrains.charisma.installation;

import org.apache.commons.lang.StringUtils;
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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class Settings_RootHtmlTemplateController extends RootTemplateController {
  public Settings_RootHtmlTemplateController() {
    super("Settings");
  }

  /**
   * No id parameter is attached to the action, and it is created with explicit transaction control
   * switched on.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter id = null;
    return new Action(windowId, this, id, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter id, boolean explicitTransactionControl) {
      super("Settings", windowId, actionFactory, explicitTransactionControl);
      setIdParameter(id);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Settings";
      // Upper-cases the first character and keeps the rest, so Settings stays Settings. An empty
      // name would stay empty, because StringUtils.substring tolerates strings that are too short.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map object goes to the layout here and later to fillTemplateParameters.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      final LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The page gets the layout as its parent and a null parameter map, and the layout holds the
      // page as its nested component.
      TemplateComponent templateComponent = new Settings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page must be the current component while its parameters are filled and its access is
      // checked. It is popped only once access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // remember the requested page so the user can return to it after logging in
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // The saved URL is the request URL, then a question mark, then the query string.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
