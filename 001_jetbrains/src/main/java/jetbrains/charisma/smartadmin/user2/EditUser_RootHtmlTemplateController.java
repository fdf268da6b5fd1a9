/*
 * Serves the "EditUser" page. createAction stores the incoming id value as the "login" parameter
 * of a transactional Action. When the Action builds its component, it nests the EditUser root
 * component inside a SmartAdmin layout, fills the root's parameters and checks access. On denial
 * it saves the requested URL with the "securityNavigator" bean and returns null; otherwise it
 * returns the layout as the component to render.
 */
package jetbrains.charisma.smartadmin.user2;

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

public class EditUser_RootHtmlTemplateController extends RootTemplateController {
  public EditUser_RootHtmlTemplateController() {
    super("EditUser");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The raw id value from the request is bound under the name "login".
    IdParameter idParameter = new IdParameter("login", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EditUser", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * Names the request parameters the action takes: "tab", "login" and "u".
     */
    protected String[] getActionParameterNames() {
      return new String[]{"tab", "login", "u"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditUser";
      // Upper-cases the first character and keeps the rest, so "EditUser" stays unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);

      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map is given to the layout and to fillTemplateParameters, so values the root
      // component fills are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);

      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      // The root component is created with the layout as its parent and is set as the layout's
      // nested component, so the layout renders it inside itself.
      TemplateComponent templateComponent = new EditUser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);

      // The root is pushed as the current component before parameters are filled and access is
      // checked, since both take the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // The saved URL is the request URL followed by "?" and the query string.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());

        return null;
      }

      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
