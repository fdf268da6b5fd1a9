/*
 * Builds the page for the SearchDebug root template inside the SmartAdmin layout. The controller
 * gives each request a new Action. Its createTemplateComponent creates the layout, nests the page
 * component in it, lets the component fill the shared parameter map, and checks access before
 * returning the layout as the object to render. When access is denied, the requested URL is stored
 * through the security navigator and null is returned instead of a page.
 */
package jetbrains.youtrack.debug.search;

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

public class SearchDebug_RootHtmlTemplateController extends RootTemplateController {
  public SearchDebug_RootHtmlTemplateController() {
    super("SearchDebug");
  }

  /**
   * The id parameter value is not read; every action gets a null IdParameter and runs inside a
   * transaction.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    ActionController controller = new Action(windowId, this, idParameter, true);
    return controller;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory factory, IdParameter idParameter, boolean useTransaction) {
      super("SearchDebug", windowId, factory, useTransaction);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = "SearchDebug";
      // Upper-cases only the first character; for "SearchDebug" the result is unchanged.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      builderContext.setCurrentTemplateName(templateName);

      // The same map goes to the layout and is then filled by the page component, so the layout
      // sees the component's parameters.
      Map<String, Object> params = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layout = new SmartAdmin_LayoutComponent(this, params);
      layout.setRefName(layout.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent component = new SearchDebug_RootHtmlTemplateComponent(this, layout, templateName, null);
      layout.setNestedTemplateComponent(component);
      component.setRefName(templateName);

      // The component is pushed before its parameters are filled and its access is checked, and it
      // is popped only after the access check passes.
      builderContext.pushCurrentTemplateComponent(component);
      component.fillTemplateParameters(params, builderContext);
      // On denial, the request URL with "?" and the query string appended is saved through the
      // securityNavigator bean, and null is returned.
      if (!component.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      // The layout is returned rather than the component; the component reaches the page only as
      // the layout's nested template component.
      return layout;
    }
  }


}
