/*
 * Builds the root "Dashboard" page. createAction wraps the incoming value as a "projectKey" id
 * parameter inside an Action. The Action's createTemplateComponent puts together a DashboardLayout
 * layout component with the Dashboard root template component nested in it, and both share one
 * parameter map. The nested component's access check runs while that component is pushed on the
 * builder context. When the check fails, null is returned in place of the layout. The action's own
 * hasAccess lets in a current user who holds either the read-issue or the create-issue permission.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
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

public class Dashboard_RootHtmlTemplateController extends RootTemplateController {
  public Dashboard_RootHtmlTemplateController() {
    super("Dashboard");
  }

  /**
   * The value is always bound under the name "projectKey", and each call creates a new Action.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, final IdParameter idParameter) {
      super("Dashboard", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "tab"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Dashboard";
      // Upper-cases the first character and keeps the rest, so "Dashboard" stays "Dashboard"; that value
      // is used as both template name and ref name.
      String upperName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(upperName);

      // The same map instance goes to the layout and is later filled by the template component, so
      // entries that fillTemplateParameters adds are visible to the layout as well.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, templateParameters);
      // The layout's ref name is set to its own template name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      // The layout name is recorded on the context before the nested template component is
      // constructed.
      builderContext.setCurrentLayoutName("DashboardLayout");
      TemplateComponent templateComponent = new Dashboard_RootHtmlTemplateComponent(this, layoutComponent, upperName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(upperName);

      // The component is pushed so that fillTemplateParameters and hasAccess run with it as the
      // context's current component; both return paths pop it again, which keeps the context's
      // stack balanced.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // If access is denied, null is returned in place of the layout, so no page component reaches
      // the caller.
      if (!(templateComponent.hasAccess(builderContext))) {
        builderContext.popCurrentTemplateComponent();
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Access is granted when the current resident user has READ_ISSUE or CREATE_ISSUE. The
      // persistent user instance is looked up separately for each check, and because of
      // short-circuit evaluation the second lookup happens only when the first check fails.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Only "title" is set here, and its value is a fixed string.
      MapSequence.fromMap(templateParameters).put("title", "Welcome to JetBrains YouTrack");
    }
  }
}
