/*
 * Serves the DatabaseBackup root template. For every action name, createAction returns an Action
 * with a null id parameter. The Action builds a SmartAdmin layout, nests a
 * DatabaseBackup_RootHtmlTemplateComponent inside it and fills the shared parameter map. It then
 * checks access and returns the layout to render, or null when access is denied. Access requires
 * the current user's ADMIN_APP permission, the same check the root component's click handlers use.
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

public class DatabaseBackup_RootHtmlTemplateController extends RootTemplateController {

  public DatabaseBackup_RootHtmlTemplateController() {
    super("DatabaseBackup");
  }

  /**
   * actionName is not used; every request gets the same kind of Action.
   */
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("DatabaseBackup", windowId, actionFactory);
      (this).setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DatabaseBackup";
      // Upper-cases the first character; "DatabaseBackup" already starts with "D", so it stays
      // unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared: the layout receives it, and the root component's fillTemplateParameters
      // fills it in place.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root takes both this controller and the layout as its parent, with null initial
      // parameters.
      TemplateComponent templateComponent = new DatabaseBackup_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Returns null when the root denies access, so no layout is rendered.
      if(!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Allows the page only for users holding ADMIN_APP, checked against the current resident user.
     */
    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Supplies the page title that ends up in the shared parameter map.
      MapSequence.fromMap(templateParameters).put("title", "Database Backup");
    }
  }
}
