/*
 * Serves the "OpenIdIntegrationSettings" page by building the settings component inside the
 * SmartAdmin layout. Each createAction call yields a transactional Action with a null id
 * parameter. createTemplateComponent links the layout and the nested component through one shared
 * parameter map. It fills that map and then checks access. If access is denied, it stores the full
 * requested URL with the security navigator and returns null instead of a layout.
 */
package jetbrains.charisma.openid.web;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class OpenIdIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public OpenIdIntegrationSettings_RootHtmlTemplateController() {
    super("OpenIdIntegrationSettings");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("OpenIdIntegrationSettings", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "OpenIdIntegrationSettings";
      // The name already starts with an uppercase letter, so capitalize returns it unchanged.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map goes to the layout constructor and to fillTemplateParameters below, so the
      // entries the nested component fills, such as "title", reach the layout.
      java.util.Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The controller passes null parameters here; initTemplateParameters in the component then
      // supplies an empty map because an action controller is present.
      TemplateComponent nestedTemplateComponent = new OpenIdIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(nestedTemplateComponent);
      nestedTemplateComponent.setRefName(rootTemplateName);
      // Pushing the component makes it the current one while its parameters are filled and its
      // access is checked.
      builderContext.pushCurrentTemplateComponent(nestedTemplateComponent);
      nestedTemplateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!nestedTemplateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // The pop happens only on the allowed path, after the access check.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
