/*
 * Builds the JiraIntegration admin page. The controller gives every request an Action, and the
 * Action wraps the page's own template component inside the SmartAdmin layout. The Action returns
 * that layout as the root to render. Access is checked twice: hasAccess requires the current user
 * to hold ADMIN_APP, and createTemplateComponent returns null when the nested template denies
 * access.
 */
package jetbrains.charisma.maintenance;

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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class JiraIntegration_RootHtmlTemplateController extends RootTemplateController {
  public JiraIntegration_RootHtmlTemplateController() {
    super("JiraIntegration");
  }

  @Override
  public ActionController createAction(String actionName, String windowId) {
    // Every action name yields the same Action with no id parameter.
    IdParameter idParameter = null;
    return new JiraIntegration_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("JiraIntegration", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "JiraIntegration";
      // Upper-cases only the first character, so "JiraIntegration" stays "JiraIntegration".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      // Layout created as root-template
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new JiraIntegration_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout and the page refer to each other: the layout renders the nested page, and the
      // page was built with the layout.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page stays the builder's current template while its parameters are filled and its
      // access is checked; both exits pop it so the context's stack stays balanced.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        builderContext.popCurrentTemplateComponent();
        // A null component tells the caller nothing is rendered.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Loads the persistent User for the current resident and checks the application-admin
      // permission against that same resident.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Only a fixed page title is supplied.
      MapSequence.<String, Object>fromMap(templateParameters).put("title", "JIRA Integration");
    }
  }
}
