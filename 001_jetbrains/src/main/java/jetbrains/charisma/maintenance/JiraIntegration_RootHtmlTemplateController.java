/*
 * Serves the JiraIntegration page. createAction builds a transactional Action with no id
 * parameter. When the page is requested, the Action wraps the JiraIntegration root component in
 * the SmartAdmin layout and fills its parameters. It then checks access: if access is granted it
 * returns the layout, and if not it records the requested URL and returns null.
 */
package jetbrains.charisma.maintenance;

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

public class JiraIntegration_RootHtmlTemplateController extends RootTemplateController {
  public JiraIntegration_RootHtmlTemplateController() {
    super("JiraIntegration");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // The idParameterValue argument is not read, so every action gets a null id parameter and runs
    // as transactional.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("JiraIntegration", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "JiraIntegration";
      // Upper-cases only the first character, so "jiraIntegration" would become "JiraIntegration";
      // the literal already starts upper-case.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout and the template component share this one map, so values filled in further down
      // are also visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new JiraIntegration_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the pair both ways: the template gets the layout as its parent, and the layout gets
      // the template as its nested content.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed before filling and the access check so that both see this component as current; the
      // matching pop comes only after access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is returned because it renders the nested template inside itself.
      return layoutComponent;
    }
  }
}
