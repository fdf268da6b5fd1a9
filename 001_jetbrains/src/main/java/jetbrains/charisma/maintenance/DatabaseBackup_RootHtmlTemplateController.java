/*
 * Builds the DatabaseBackup page: createAction hands each request an Action, and the Action's
 * createTemplateComponent puts a DatabaseBackup_RootHtmlTemplateComponent inside the SmartAdmin
 * layout. While the page component fills the shared parameter map and checks access, it is pushed
 * as the current template on the builder context. If access is denied, the requested URL is stored
 * with the security navigator and null is returned. Otherwise the page is popped and the layout,
 * holding the page, is returned as the root to render.
 */
package jetbrains.charisma.maintenance;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class DatabaseBackup_RootHtmlTemplateController extends RootTemplateController {

  public DatabaseBackup_RootHtmlTemplateController() {
    super("DatabaseBackup");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The request's id value is not parsed; the action gets a null IdParameter and is created as
    // transactional.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("DatabaseBackup", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DatabaseBackup";
      // Upper-cases the first character only: "DatabaseBackup" becomes "D" + "atabaseBackup", so
      // the name is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // The layout and the page share one parameter map, so values the page fills in
      // (fillTemplateParameters below) are visible to the layout.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new DatabaseBackup_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      // The layout holds the page as its nested component, which is why the layout and not the
      // page is returned at the end.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // The saved address is the request URL, then "?", then the query string, recorded before
        // null is returned in place of a component.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
