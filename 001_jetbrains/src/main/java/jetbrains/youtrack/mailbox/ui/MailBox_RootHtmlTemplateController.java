/*
 * Serves the MailBox page as a root controller. Each request gets a transactional action that
 * builds the SmartAdmin layout, nests the MailBox root component inside it, and returns the layout
 * for rendering. If the current user fails the component's access check, the requested URL is
 * saved with the security navigator and null is returned instead of a layout.
 */
package jetbrains.youtrack.mailbox.ui;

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

public class MailBox_RootHtmlTemplateController extends RootTemplateController {
  public MailBox_RootHtmlTemplateController() {
    super("MailBox");
  }

  /**
   * idParameterValue is not read: every action gets a null IdParameter and runs as transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("MailBox", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MailBox";
      // Upper-cases the first character and keeps the rest. For MailBox this gives M plus ailBox,
      // which is MailBox unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the root component share templateParameters. The map is passed to the
      // layout here and filled by the root component below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      // The root component is created with null parameters and this action as controller, so its
      // initTemplateParameters starts it with an empty map.
      TemplateComponent templateComponent = new MailBox_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);

      // The component is pushed as current before this call, so the fill and the access check both
      // run with it as the builder's current component.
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
