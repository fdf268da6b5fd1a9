/*
 * Serves the Statistics page. The controller hands out an Action for any action name, and that
 * Action builds the page by nesting a Statistics template component inside a SmartAdmin layout
 * component. The root component is pushed onto the builder context while its parameters are filled
 * and access is checked, then popped. createTemplateComponent returns the layout, or null when
 * access is denied. Access requires the current user to hold the ADMIN_APP permission.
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

public class Statistics_RootHtmlTemplateController extends RootTemplateController {
  public Statistics_RootHtmlTemplateController() {
    super("Statistics");
  }

  /**
   * actionName is not consulted; every call returns a new Action with a null id parameter.
   */
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Statistics", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Statistics";
      // Upper-cases the first character; for "Statistics" the name stays unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The layout is the parent and the parameters start as null. The layout also receives this
      // component as its nested component, so each refers to the other.
      TemplateComponent templateComponent = new Statistics_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push makes this component current for fillTemplateParameters and hasAccess. The pop
      // happens on both the denied path and the allowed path, so the stack stays balanced.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        builderContext.popCurrentTemplateComponent();
        // Returning null signals that the page is not built for this user.
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // The current resident is resolved as a "User" persistent instance and cast to UserImpl.
      // Only users holding PermissionImpl.ADMIN_APP pass.
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      // Sets the page title parameter to "Statistics".
      MapSequence.fromMap(templateParameters).put("title", "Statistics");
    }
  }
}
