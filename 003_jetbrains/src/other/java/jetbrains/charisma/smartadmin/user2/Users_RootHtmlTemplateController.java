/*
 * Serves the "Users" admin page. The controller turns a request's id value into a groupName
 * parameter and creates an Action for the window. The Action names the request parameters it
 * accepts and builds a Users_RootHtmlTemplateComponent nested in the SmartAdmin layout. It returns
 * that layout, or null when the page's access check fails. Access requires the current user to
 * hold the READ_USER permission, and the only parameter filled is the "Users" title.
 */
package jetbrains.charisma.smartadmin.user2;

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

public class Users_RootHtmlTemplateController extends RootTemplateController {
  public Users_RootHtmlTemplateController() {
    super("Users");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id segment is always bound to the name groupName, which also appears in the Action's
    // parameter list.
    IdParameter idParameter = new IdParameter("groupName",idParameterValue);

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Users", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * These eight names are the request parameters the Action accepts; groupName also arrives
     * through the id parameter.
     */
    protected String[] getActionParameterNames() {
      return new String[] {
        "query",
        "groupName",
        "start",
        "group",
        "role",
        "permission",
        "project",
        "online"
      };
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = "Users";
        // Upper-cases the first character and keeps the rest: "Users" stays "Users", which below is both
        // the template name and its ref name.
        templateName = StringUtils.capitalize(templateName);
        builderContext.setCurrentTemplateName(templateName);
      Map<String, Object>  templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout is given the same map instance that fillTemplateParameters fills below.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new Users_RootHtmlTemplateComponent(this, layoutComponent, templateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);


      templateComponent.setRefName(templateName);
      // The page component is current only while its parameters are filled and access is checked;
      // both exit paths pop it, so the context's stack is left as it was found.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
        if (!templateComponent.hasAccess(builderContext)) {
          builderContext.popCurrentTemplateComponent();
          return null;
        }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // The current resident is looked up as a persistent User, and its READ_USER permission is
      // checked with that same resident as the second argument.
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
      return user.hasPermission(PermissionImpl.READ_USER, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "Users");
    }
  }
}
