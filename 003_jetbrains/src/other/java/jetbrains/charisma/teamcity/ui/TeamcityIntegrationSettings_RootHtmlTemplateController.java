/*
 * Serves the "TeamcityIntegrationSettings" root template as a page. createAction returns an Action
 * whose createTemplateComponent nests the settings component inside a SmartAdmin layout. That
 * method fills the page parameters and checks access with the settings component pushed as
 * current, then returns the layout. Access requires the current user to hold the ADMIN_APP
 * permission.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public TeamcityIntegrationSettings_RootHtmlTemplateController() {
    super("TeamcityIntegrationSettings");
  }

  /**
   * actionType is not used, and the id parameter is always null, so each call yields an equivalent
   * Action that differs only in windowId.
   */
  public ActionController createAction(String actionType, String windowId) {
    IdParameter idParameter = null;
    return new TeamcityIntegrationSettings_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {


    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("TeamcityIntegrationSettings", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TeamcityIntegrationSettings";
      // Upper-cases the first character. For "TeamcityIntegrationSettings" the name
      // used from here on is "TeamcityIntegrationSettings".
      rootTemplateName = (StringUtils.substring(rootTemplateName, 0, 1)).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      // The layout is created first so that it can be passed as the parent of the settings
      // component, which is then set as the layout's nested component under the same root template
      // name.
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new TeamcityIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Pushing makes the settings component current while its parameters are filled and access is
      // checked. A null return means access was denied. On success the component is popped, and
      // the caller receives the layout that wraps it, not the settings component itself.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Checks ADMIN_APP for the current resident user, passing that same user as the second
      // argument to hasPermission.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // The title joins a fixed prefix with the application name from the "centralManager" bean;
      // an application named "Tracker" gives "TeamCity Integration Settings | Tracker".
      MapSequence.fromMap(templateParameters).put("title", "TeamCity Integration Settings | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    }
  }
}
