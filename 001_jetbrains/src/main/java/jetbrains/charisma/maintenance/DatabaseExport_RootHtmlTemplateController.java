/*
 * Builds the page for the DatabaseExport template inside the SmartAdmin layout. The controller
 * creates one Action per request, keyed by the window ID. The Action's createTemplateComponent
 * wraps a DatabaseExport_RootHtmlTemplateComponent in a SmartAdmin_LayoutComponent and checks
 * access. If access passes, it returns the layout, which is then rendered with the template nested
 * inside it.
 */
package jetbrains.charisma.maintenance;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class DatabaseExport_RootHtmlTemplateController extends RootTemplateController {
  public DatabaseExport_RootHtmlTemplateController() {
    super("DatabaseExport");
  }

  /**
   * The actionID argument is not used: windowID becomes the controller id, no id parameter is
   * bound, and the action is always created as transactional.
   */
  @Override
  public ActionController createAction(String actionID, String windowID) {
    IdParameter idParameter = null;
    return new DatabaseExport_RootHtmlTemplateController.Action(windowID, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String controllerId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("DatabaseExport", controllerId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DatabaseExport";
      // Upper-cases the first character and keeps the rest, so "DatabaseExport" stays
      // "DatabaseExport"; the result is used as both the current template name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout and the template share this one empty map, so parameters the template fills in
      // are visible to the layout too.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new DatabaseExport_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout holds the template as its nested component, which is why the layout, not the
      // template, is returned to be rendered.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The template is pushed as the current component before it fills its parameters and is
      // checked for access, so both steps see it as current.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, the full requested URL with "?" and its query string is saved
      // through the securityNavigator bean, and null is returned in place of a layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
