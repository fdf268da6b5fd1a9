/*
 * Builds the Roles page of the SmartAdmin area for the web template runtime. createAction hands
 * each request to an Action, which nests a Roles_RootHtmlTemplateComponent inside a
 * SmartAdmin_LayoutComponent. It then pushes the page onto the builder context, fills its
 * parameters and runs the access check. The returned layout is what gets rendered, or null when
 * the check fails. Access depends on the current user holding the READ_ROLE permission.
 */
package jetbrains.charisma.smartadmin.role2;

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

public class Roles_RootHtmlTemplateController extends RootTemplateController {

  public Roles_RootHtmlTemplateController() {
    // The name passed to the superclass is the same "Roles" string the Action uses for its
    // template name.
    super("Roles");
  }

  /**
   * This page takes no id: the parameter value is ignored and the action always gets a null
   * IdParameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {

    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  /**
   * Per-request controller. It is built with the window id and this factory, and produces the
   * component tree for one rendering.
   */
  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Roles", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      Map<String, Object> templateParameters;
      LayoutComponent layoutComponent;
      TemplateComponent templateComponent;
      String rootTemplateName = "Roles";
      // Upper-cases the first character and keeps the rest. For "Roles" that gives "R" + "oles" =
      // "Roles", so the name is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      {
        // Starts empty. fillTemplateParameters below fills this same map instance after it has
        // been handed to the layout constructor.
        templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
        layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
        layoutComponent.setRefName(layoutComponent.getTemplateName());
        builderContext.setCurrentLayoutName("SmartAdmin");

        templateComponent = new Roles_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
        // Links the page into the layout, so rendering the layout includes the Roles component.
        layoutComponent.setNestedTemplateComponent(templateComponent);

        templateComponent.setRefName(rootTemplateName);
        // Pushed before filling parameters and checking access, so both run with this page as the
        // current component.
        builderContext.pushCurrentTemplateComponent(templateComponent);

        templateComponent.fillTemplateParameters(templateParameters, builderContext);
        // A null return means the user may not see the page.
        if (!templateComponent.hasAccess(builderContext)) {
          return null;
        }
      }
      // Balances the push above before the layout is returned.
      builderContext.popCurrentTemplateComponent();
      // The layout is returned rather than the page component, so the SmartAdmin frame wraps the
      // Roles content.
      return layoutComponent;
    }

    @Override
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Viewing the page requires READ_ROLE.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE, CurrentUserResidence.getResident());
    }

    @Override
    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Sets a fixed title, the same for every request, since the page takes no id.
      MapSequence.fromMap(templateParameters).put("title", "Roles");
    }
  }
}
