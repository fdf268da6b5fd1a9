/*
 * Maps the "EventBrowser" request to an action that declares the "debug" and "repair" parameters
 * and builds the page. The root template component is wrapped in the SmartAdmin layout. It is
 * pushed onto the builder context while its parameters are filled and its access is checked. Only
 * when access passes is it popped and the layout returned as the component to render.
 */
package jetbrains.charisma.smartui.eventBrowser;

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

public class EventBrowser_RootHtmlTemplateController extends RootTemplateController {

  public EventBrowser_RootHtmlTemplateController() {
    super("EventBrowser");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    // Each action is created with no id parameter and with transactional set to true.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EventBrowser", windowId, actionFactory, transactional);
      // init
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These names are the keys that initTemplateParameters of the root component reads from
      // getActionParameters.
      return new String[]{"debug", "repair"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EventBrowser";
      // initialize current template name
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // initialize layout component
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      // initialize current layout name
      builderContext.setCurrentLayoutName("SmartAdmin");

      // initialize template component
      TemplateComponent templateComponent = new EventBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // push current template component
      builderContext.pushCurrentTemplateComponent(templateComponent);
      // The component must be current on the context while its parameters are filled and while
      // hasAccess runs.
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // check template access
      if (!templateComponent.hasAccess(builderContext)) {
        // save past requested url
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        // The full request URL plus query string is saved through the securityNavigator bean, and
        // null is returned instead of the layout.
        return null;
      }

      // pop current template component
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

  }
}
