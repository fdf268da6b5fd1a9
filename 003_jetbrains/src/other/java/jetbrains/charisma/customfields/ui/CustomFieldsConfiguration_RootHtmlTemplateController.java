/*
 * Serves the "CustomFieldsConfiguration" page: createAction returns an Action that assembles the
 * screen. Action.createTemplateComponent nests the root component inside a SmartAdmin layout,
 * pushes the root component as current while its parameters are filled, and returns the layout, or
 * null when access is denied. hasAccess admits the current user only with the ADMIN_APP or the
 * CREATE_PROJECT permission. fillParameters sets the page title.
 */
package jetbrains.charisma.customfields.ui;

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

public class CustomFieldsConfiguration_RootHtmlTemplateController extends RootTemplateController {
  public CustomFieldsConfiguration_RootHtmlTemplateController() {
    super("CustomFieldsConfiguration");
  }

  /**
   * The action name is not used: every action for this controller gets an Action with a null id
   * parameter.
   */
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new CustomFieldsConfiguration_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("CustomFieldsConfiguration", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CustomFieldsConfiguration";
      // Upper-cases the first character and keeps the rest of the name.
      // That name is used as the current template name and as the component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // This one map is shared between the layout and the root component. fillTemplateParameters
      // fills it, so the title set in fillParameters is visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The layout is passed as the parent and the parameter map as null, so the nested
      // component's parameters come from fillTemplateParameters below.
      TemplateComponent templateComponent = new CustomFieldsConfiguration_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component must be current while its parameters are filled and its access is
      // checked. It is popped only on the path that returns the layout.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // Grants access when the current user has either ADMIN_APP or CREATE_PROJECT; the second
      // check runs only if the first fails.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Supplies the title that the layout receives through the shared parameter map.
      MapSequence.fromMap(templateParameters).put("title", "Custom fields configuration");
    }
  }
}
