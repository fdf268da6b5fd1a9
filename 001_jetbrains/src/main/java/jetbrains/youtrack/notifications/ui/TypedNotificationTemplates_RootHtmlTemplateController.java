/*
 * Serves the TypedNotificationTemplates page. The controller registers under that name and creates
 * a transactional action per request, which builds the page component inside the SmartAdmin
 * layout. The action pushes the component on the builder context, fills its parameters into a map
 * shared with the layout, and checks access. A denied user has the requested URL saved and gets
 * null, while an allowed user gets the layout with the page nested in it.
 */
package jetbrains.youtrack.notifications.ui;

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

public class TypedNotificationTemplates_RootHtmlTemplateController extends RootTemplateController {
  public TypedNotificationTemplates_RootHtmlTemplateController() {
    super("TypedNotificationTemplates");
  }

  /**
   * The id parameter value is ignored; every action gets a null id parameter and runs
   * transactionally.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("TypedNotificationTemplates", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * Names of the request parameters this action accepts.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"notificationId", "project"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TypedNotificationTemplates";
      // Upper-cases the first character; the name already starts with a capital, so it stays
      // TypedNotificationTemplates.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map shared by layout and page, filled by the page component below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new TypedNotificationTemplates_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before its parameters are filled and before the access check, and
      // it is popped only after access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // remember the requested URL so the user can come back after logging in
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is returned rather than the page, since the page renders as its nested
      // component.
      return layoutComponent;
    }
  }
}
