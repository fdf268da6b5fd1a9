/*
 * Serves the Issues page: each request becomes an action keyed by the project key, and the action
 * builds the SmartUI layout with the Issues root template nested inside it. The root's template
 * parameters come from the request parameters the action lists. Access requires permission to read
 * or to create issues.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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

public class Issues_RootHtmlTemplateController extends RootTemplateController {

  public Issues_RootHtmlTemplateController() {
    super("Issues");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value from the request reaches the template as "projectKey".
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Issues", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Request parameters the action accepts; "q" is the one that fillParameters and the footer
      // read as the query.
      return new String[]{"projectKey", "q", "p", "f"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issues";
      // Upper-cases the first letter and keeps the rest: "Issues" stays "Issues", which then serves
      // as both template name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map object is handed to the layout and then filled by the root component below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // The root gets the layout as parent and is nested inside it; the footer finds it again
      // through this layout's nested component.
      TemplateComponent templateComponent = new Issues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root is current while its parameters are filled and its access is checked, and it is
      // popped before the layout is returned. A null result means the access check failed.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // True when the current user holds READ_ISSUE or CREATE_ISSUE; the second lookup runs only
      // when the first permission is missing.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Copies the title from the current component's template variables, and the project key and
      // query from its parameters, renaming "q" to "query".
      MapSequence.fromMap(templateParameters).put("title", (String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("title"));
      MapSequence.fromMap(templateParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      MapSequence.fromMap(templateParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
    }
  }
}
