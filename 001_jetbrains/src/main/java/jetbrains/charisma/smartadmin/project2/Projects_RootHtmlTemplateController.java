/*
 * Builds the Projects list page in the admin area. The controller creates a transactional action
 * with no id parameter, and the action recognizes the "suggestLanguageChange" and "showArchived"
 * request parameters. The action wraps a Projects_RootHtmlTemplateComponent view in a SmartAdmin
 * layout, and the view is pushed onto the builder context before its parameters are filled and
 * access is checked. If access is denied, the full requested URL is saved with the
 * "securityNavigator" bean and null is returned. Otherwise the view is popped and the layout is
 * returned.
 */
package jetbrains.charisma.smartadmin.project2;

import org.apache.commons.lang.StringUtils;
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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class Projects_RootHtmlTemplateController extends RootTemplateController {
  public Projects_RootHtmlTemplateController() {
    super("Projects");
  }
  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // define id parameter
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter id, boolean transactional) {
      super("Projects", windowId, actionFactory, transactional);
      this.setIdParameter(id);
    }
    protected String[] getActionParameterNames() {
      // Request parameter names this action accepts.
      return new String[]{"suggestLanguageChange", "showArchived"};
    }
    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Projects";
      // Upper-cases only the first character; "Projects" stays "Projects".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The map is shared by the layout and fillTemplateParameters, so the view's parameters reach
      // the layout.
      Map<String,Object> layoutParams = MapSequence.fromMap(new HashMap<String,Object>());
      LayoutComponent layout = new SmartAdmin_LayoutComponent(this, layoutParams);
      layout.setRefName(layout.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent view = new Projects_RootHtmlTemplateComponent(this, layout, rootTemplateName, null);
      layout.setNestedTemplateComponent(view);
      view.setRefName(rootTemplateName);
      // The view is the current component during parameter filling and the access check, and is
      // popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(view);
      view.fillTemplateParameters(layoutParams, builderContext);
      if (!(view.hasAccess(builderContext))) {
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        // Null is returned instead of the layout once the requested URL has been saved.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layout;
    }
  }
}
