/*
 * Serves the "Groups" admin page. The controller creates a transactional Action with no id
 * parameter, and the Action builds the component tree. It nests the Groups root template inside
 * the SmartAdmin layout, and one parameter map is shared between them. The root is pushed onto the
 * builder context while its parameters are filled and its access is checked. The Action returns
 * the layout, or null after saving the requested URL when access is denied.
 */
package jetbrains.charisma.smartadmin.group2;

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

public class Groups_RootHtmlTemplateController extends RootTemplateController {
  public Groups_RootHtmlTemplateController() {
    super("Groups");
  }

  /**
   * idParameterValue is not used; the Action always gets a null IdParameter and transactional set
   * to true.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Groups_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Groups", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Groups";
      // capitalize the first letter of the template name
      rootTemplateName = org.apache.commons.lang3.StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + org.apache.commons.lang3.StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This single map is handed to the layout and later filled by the root component, so both
      // work on the same entries.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new Groups_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushing first makes the root the current component during fillTemplateParameters and
      // hasAccess.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator)ServiceLocator.getBean("securityNavigator");
        // Rebuilds the URL with its query string, e.g. a URL ending in /groups with query a=1
        // becomes .../groups?a=1.
        StringBuffer nonAuthorisedUrlBuilder = BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString());
        securityNavigator.saveRequestedUrl(nonAuthorisedUrlBuilder.toString());
        // Null is returned in place of a component when access is denied.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the nested root, is returned as the top of the tree to render.
      return layoutComponent;
    }
  }
}
