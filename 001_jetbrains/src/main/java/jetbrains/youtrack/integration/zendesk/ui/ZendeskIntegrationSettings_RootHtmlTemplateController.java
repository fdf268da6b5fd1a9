/*
 * Serves the ZendeskIntegrationSettings page. createAction builds a transactional Action, and that
 * Action wraps the root settings component in the SmartAdmin layout. createTemplateComponent
 * pushes the root component as current, fills its parameters and checks access. When access is
 * denied, it saves the requested URL for the security navigator and returns null. Otherwise it
 * pops the component and returns the layout, which holds the root as its nested component.
 */
package jetbrains.youtrack.integration.zendesk.ui;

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

public class ZendeskIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public ZendeskIntegrationSettings_RootHtmlTemplateController() {
    super("ZendeskIntegrationSettings");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // idParameterValue is ignored; the action always gets a null id parameter and runs as
    // transactional.
    return new ZendeskIntegrationSettings_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("ZendeskIntegrationSettings", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ZendeskIntegrationSettings";
      // Capitalizes the first character of the name; "ZendeskIntegrationSettings" already starts
      // with a capital, so the result is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent;
      layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent;
      // The root component's parent is the layout, and it receives null parameters; the map filled
      // below belongs to the layout.
      templateComponent = new ZendeskIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root must be the current component while parameters are filled and access is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // The pop happens only on the success path, after access is granted.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
