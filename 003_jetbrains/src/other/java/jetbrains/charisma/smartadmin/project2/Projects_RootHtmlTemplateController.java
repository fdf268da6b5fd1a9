/*
 * Renders the "Projects" admin page inside the SmartAdmin layout. The controller hands out an
 * action. The action builds the layout, nests the Projects root component in it, fills the shared
 * parameter map with a title, and returns the layout only if the nested component grants access.
 * Whether the action itself may run depends on the current user holding the READ_PROJECT
 * permission.
 */
package jetbrains.charisma.smartadmin.project2;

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

public class Projects_RootHtmlTemplateController extends RootTemplateController {

  public Projects_RootHtmlTemplateController() {
    super("Projects");
  }

  /**
   * The incoming id value is not used: every action is built with a null id parameter, so this
   * page takes no entity id.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  //action

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory parentController, IdParameter idParameter) {
      super("Projects", windowId, parentController);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext __TBcontext__) {
      String rootTemplateName = "Projects";
      // The name is capitalized: "Projects" stays "Projects", which is used as
      // the current template name and as the page component's ref name.
      String rootTemplateNameWithoutVided = StringUtils.capitalize(rootTemplateName);
      __TBcontext__.setCurrentTemplateName(rootTemplateNameWithoutVided);

      //parameters map
      Map<String, Object> __parameters_map__ = MapSequence.fromMap(new HashMap<String, Object>());

      //layout creation part 
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, __parameters_map__);
      // The layout is registered under its own template name, while the nested component below is
      // registered under the capitalized root name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      __TBcontext__.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new Projects_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateNameWithoutVided, null);
      // Links the Projects component into the layout, which is the object this method returns on
      // success.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateNameWithoutVided);

      //push component to context
      __TBcontext__.pushCurrentTemplateComponent(templateComponent);
      // The component is pushed before its parameters are filled and its access is checked, so
      // both run with it as the context's current component. Each exit path pops it again to keep
      // the context's stack balanced.
      templateComponent.fillTemplateParameters(__parameters_map__, __TBcontext__);
      // When access is denied, the caller gets null instead of a layout.
      if (!(templateComponent.hasAccess(__TBcontext__))) {
        __TBcontext__.popCurrentTemplateComponent();
        return null;
      }
      __TBcontext__.popCurrentTemplateComponent();
      return layoutComponent;
    }


    public boolean hasAccess(Map<String, Object> applicationContext, TBuilderContext __TBcontext__) {
      // Looks up the current resident as a persistent User entity and asks whether it holds
      // READ_PROJECT. The resident is passed again as the second argument of the check.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident());
    }

    public void fillParameters(Map<String, Object> __parameters_map__, TBuilderContext __TBcontext__) {
      // Only a "title" parameter is supplied for this page.
      MapSequence.fromMap(__parameters_map__).put("title", "Projects");

    }

  }

}
