/*
 * Builds the admin page for editing one role, with the role page component nested inside the
 * SmartAdmin layout. During assembly the role component is pushed onto the builder context, its
 * parameters are filled and access is checked, all before the layout is returned. The page is
 * refused when no role entity "r" is given or the current user lacks the role-update permission.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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

public class EditRole_RootHtmlTemplateController extends RootTemplateController {
  public EditRole_RootHtmlTemplateController() {
    super("EditRole");
  }

  /**
   * The incoming id value is wrapped as the "name" parameter of the new action.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EditRole", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"name", "r"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditRole";
      // The whole name is kept with its first letter upper-cased: "EditRole" stays "EditRole". This
      // name is used as both the current template name and the component's ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The role component is built without its own parameter map; fillTemplateParameters below
      // fills the same map object that was handed to the layout.
      TemplateComponent templateComponent = new EditRole_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Pushed so that code reading builderContext.getCurrentTemplateComponent(), as this action's
      // hasAccess and fillParameters do, finds the role component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the role component, is returned as the page root; it holds the role
      // component as its nested component.
      return layoutComponent;

    }

    /**
     * The null check on "r" runs first, so the permission lookup is skipped when no role is given.
     */
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return !(EntityOperations.equals((com.jetbrains.teamsys.database.Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), null)) && ((UserImpl) (DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(PermissionImpl.UPDATE_ROLE, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // The title is "Role: " plus the name when the name is non-empty, e.g. "Developer" gives
      // "Role: Developer"; a null or empty name gives just "Role".
      MapSequence.fromMap(templateParameters).put("title", (StringUtils.isNotEmpty((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name"))) ? "Role: " + (String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name")) : "Role"));
    }
  }
}
