/*
 * Serves the "TeamcityIntegrationSettings" page: createAction returns an Action whose
 * createTemplateComponent wraps the root component in the SmartAdmin layout. The root component is
 * pushed as the current component before its parameters are filled and access is checked. It is
 * popped only when access is granted. When access is denied, the requested URL is saved and null
 * is returned in place of the layout.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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

public class TeamcityIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public TeamcityIntegrationSettings_RootHtmlTemplateController() {
    super("TeamcityIntegrationSettings");
  }

  /**
   * idParameterValue is ignored; the Action always gets a null id parameter and is transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("TeamcityIntegrationSettings", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TeamcityIntegrationSettings";
      // The first character is upper-cased and the rest kept; that name is used from here on. It is
      // also used as the root component's ref name below.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // This one map is shared: the layout receives it here and it is filled through the root
      // component at the fillTemplateParameters step.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // Passing this Action as the controller makes the component's initTemplateParameters return
      // an empty map; the layout is its parent.
      TemplateComponent templateComponent = new TeamcityIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the layout to the root component so the layout renders it as its nested content.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      // Runs while the root component is current on builderContext, which is why the push comes
      // first.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The saved URL is the request URL plus "?" plus the query string, handed to the
      // "securityNavigator" bean.
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(
          BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString()
        );
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The caller gets the layout, not the root component; the root is reached through
      // setNestedTemplateComponent.
      return layoutComponent;
    }
  }
}
