/*
 * Serves the NotificationTemplates root page: createAction builds an Action, and the Action
 * assembles a SmartAdmin layout wrapping NotificationTemplates_RootHtmlTemplateComponent. The page
 * component is pushed onto the builder context while parameters are filled and access is checked,
 * then popped, and the layout is returned as the root. If access is denied, the requested URL is
 * saved with the security navigator and null is returned.
 */
package jetbrains.youtrack.notifications.ui;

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

public class NotificationTemplates_RootHtmlTemplateController extends RootTemplateController {
  public NotificationTemplates_RootHtmlTemplateController() {
    super("NotificationTemplates");
  }

  /**
   * The id parameter value and the page's IdParameter are not used, so every action gets a null
   * IdParameter and is transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("NotificationTemplates", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "NotificationTemplates";
      // Upper-cases the first character; "NotificationTemplates" already starts with an uppercase
      // letter, so the name is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout receives this map when it is constructed, and fillTemplateParameters below
      // writes into the same map.
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The page component gets this action as controller and the layout as parent, and the layout
      // then nests it.
      TemplateComponent templateComponent = new NotificationTemplates_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component must be current while parameters are filled and access is checked,
      // because both calls receive this builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
