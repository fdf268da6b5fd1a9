/*
 * Builds the admin-only "IssueLinkTypes" page by wrapping its root template component in a
 * SmartAdmin layout. The controller returns an Action, and the Action's createTemplateComponent
 * wires the layout and the page component together. Both share one root map, which fillParameters
 * fills with the page title. Access is refused unless the current user holds the ADMIN_APP
 * permission.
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

public class IssueLinkTypes_RootHtmlTemplateController extends RootTemplateController {

  public IssueLinkTypes_RootHtmlTemplateController() {
    super("IssueLinkTypes");
  }

  /**
   * actionName is ignored, so every action name yields the same kind of Action, always with a null
   * id parameter.
   */
  public ActionController createAction(String actionName, java.lang.String windowId) {
    IdParameter idParameter = null;
    return new IssueLinkTypes_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("IssueLinkTypes", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueLinkTypes";
      // capitalize only upper-cases the first character, so "IssueLinkTypes" comes back unchanged,
      // but the step keeps names consistent if the literal changes.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      // init root template context
      builderContext.setCurrentTemplateName(rootTemplateName);

      // init root map
      Map<String, Object> rootMap = MapSequence.fromMap(new HashMap<String, Object>());

      // The layout and the page component get the same rootMap instance, so values placed in it by
      // either are seen by both.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, rootMap);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new IssueLinkTypes_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Nesting the page inside the layout is what lets the returned layout render the page
      // content.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      // init root template component
      templateComponent.setRefName(rootTemplateName);
      // The page component is pushed before filling parameters so it is the current component on
      // the context while fillTemplateParameters and hasAccess run.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(rootMap, builderContext);
      // A null return is how this method signals that access was denied; the layout is returned
      // only after the check passes.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    public boolean hasAccess(Map<String, Object> rootMap, TBuilderContext builderContext) {
      // The current resident is resolved to its "User" persistent class and checked for ADMIN_APP
      // against that same resident.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> rootMap, TBuilderContext builderContext) {
      MapSequence.fromMap(rootMap).put("title", "Issue Link Types");
    }
  }
}
