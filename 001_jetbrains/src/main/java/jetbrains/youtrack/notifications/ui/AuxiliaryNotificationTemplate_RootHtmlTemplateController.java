/*
 * Registers the AuxiliaryNotificationTemplate page and creates, for each request, an action that
 * builds its component tree. The action wraps the root page component in the SmartAdmin layout,
 * fills the page's parameters and checks access. A denied user gets null back, and the requested
 * URL is saved with the security navigator; otherwise the layout component is returned.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class AuxiliaryNotificationTemplate_RootHtmlTemplateController extends RootTemplateController {

  public AuxiliaryNotificationTemplate_RootHtmlTemplateController() {
    super("AuxiliaryNotificationTemplate");
  }

  /**
   * The id parameter value is not used: every action is created with a null IdParameter and as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new AuxiliaryNotificationTemplate_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("AuxiliaryNotificationTemplate", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    /**
     * These names are the keys that the root component reads from getActionParameters in
     * initTemplateParameters.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"desc", "p"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext_param) {
      String rootTemplateName = "AuxiliaryNotificationTemplate";
      // Upper-cases only the first character, so "AuxiliaryNotificationTemplate" stays unchanged
      // because it already starts with a capital.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext_param.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      TBuilderContext builderContext = builderContext_param;
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component gets this action as its controller and the layout as its parent, with
      // null parameters; because it holds an action, its initTemplateParameters takes the branch
      // that reads the action parameters.
      TemplateComponent templateComponent = new AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is pushed as current while its parameters are filled and its access is
      // checked, and it is popped again only on the success path.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The caller receives the layout, which holds the root component as its nested component.
      return layoutComponent;
    }
  }

}
