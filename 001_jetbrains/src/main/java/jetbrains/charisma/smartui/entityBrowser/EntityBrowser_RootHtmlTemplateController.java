/*
 * Serves the "EntityBrowser" page through a root controller whose actions build the component tree
 * for each request. An action wraps the EntityBrowser root component in the "SmartAdmin" layout
 * and fills the root's parameters. It then checks access: on denial it stores the requested URL
 * with the security navigator and returns null, otherwise it returns the layout as the top
 * component.
 */
package jetbrains.charisma.smartui.entityBrowser;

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

public class EntityBrowser_RootHtmlTemplateController extends RootTemplateController {

  public EntityBrowser_RootHtmlTemplateController() {
    super("EntityBrowser");
  }

  /**
   * The idParameterValue argument is ignored; every action gets a null id parameter, uses the
   * window id as its id and is transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String id, ActionFactory actionFactory, IdParameter idParameter,
        boolean isTransactional) {
      super("EntityBrowser", id, actionFactory, isTransactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EntityBrowser";
      // The name keeps its full length with its first character upper-cased, so "EntityBrowser"
      // stays "EntityBrowser". That name is the current template name and the root's ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map instance goes to the layout and later to the root's fillTemplateParameters,
      // so values the root fills are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(
          new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new EntityBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the two both ways: the root takes the layout as its parent and the layout nests the
      // root.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // Pushed before filling and the access check, so both run with the root as the context's
      // current component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
