/*
 * Controls the "Dashboard" root page. `createAction` binds the request's id value to a
 * "folderName" parameter and wraps it in a transactional `Action`.
 * `Action.createTemplateComponent` builds the DashboardLayout layout with the Dashboard page
 * component nested inside it, fills a parameter map shared by both, and checks access. It returns
 * the layout on success, and null after saving the requested URL when access is denied.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.HashMap;
import java.util.Map;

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

public class Dashboard_RootHtmlTemplateController extends RootTemplateController {
  public Dashboard_RootHtmlTemplateController() {
    super("Dashboard");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The single id value in the request becomes the folderName parameter.
    IdParameter idParameter = new IdParameter("folderName", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Dashboard", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * Names of the request parameters this action reads: folderName and tab.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"folderName", "tab"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Dashboard";
      // Upper-cases the first character. "Dashboard" already starts with a capital, so the name
      // stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map serves both the layout and the page component. It is filled only after both exist,
      // so the layout sees the values the page adds.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("DashboardLayout");

      TemplateComponent templateComponent = new Dashboard_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout is given its nested page so that it holds the page it wraps.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // On denial, the full request URL plus "?" and the query string is saved through the
      // securityNavigator bean, and null is returned instead of a component.
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Popped only after the parameters are filled and access has been granted.
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
