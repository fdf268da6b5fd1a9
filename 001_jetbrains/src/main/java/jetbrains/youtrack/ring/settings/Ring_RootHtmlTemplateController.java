/*
 * Serves the settings page as a root controller. createAction returns a transactional Action with
 * no id parameter, and that Action builds the page. It nests the page component inside the
 * SmartAdmin layout and pushes it as the current component while parameters are filled and access
 * is checked. On success it pops the component and returns the layout for rendering. On denial it
 * saves the requested URL with the security navigator and returns null instead of a page.
 */
package jetbrains.youtrack.ring.settings;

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


public class Ring_RootHtmlTemplateController extends RootTemplateController {
  public Ring_RootHtmlTemplateController() {
    super("Ring");
  }

  /**
   * templateIdParameter is not read and the id parameter is always null; windowId is passed
   * through unchanged.
   */
  public ActionController createAction(String templateIdParameter, String windowId) {
    IdParameter idParameter = null;
    ActionController action = new Ring_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
    return action;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Ring", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String controllerName = "Ring";
      String templateName = controllerName;
      // Upper-cases only the first character, so "Ring" stays "Ring". StringUtils.substring
      // returns an empty string instead of throwing when the name is empty.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      builderContext.setCurrentTemplateName(templateName);
      Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, layoutParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      String layoutName = "SmartAdmin";
      builderContext.setCurrentLayoutName(layoutName);
      // The page component gets this action as controller, the layout as parent and a null
      // parameter map, and it becomes the layout's nested component.
      TemplateComponent templateComponent = new Ring_RootHtmlTemplateComponent(this, layoutComponent, templateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(templateName);
      // Pushed before fillTemplateParameters and hasAccess so that both see it as the current
      // component. doHasAccess and fillLayoutParameters depend on this.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(layoutParameters, builderContext);
      if (templateComponent.hasAccess(builderContext)) {
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      } else {
        SecurityNavigator securityNavigator = (SecurityNavigator)ServiceLocator.getBean("securityNavigator");
        // Joins the request URL and its query string with "?" and hands the result to the security
        // navigator.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

    }
  }
}
