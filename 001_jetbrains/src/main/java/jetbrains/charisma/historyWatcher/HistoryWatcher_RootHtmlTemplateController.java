/*
 * Builds the request handling for the "HistoryWatcher" page. It creates an action from the URL's
 * id value, and the action assembles a layout wrapping the page's root component. It checks
 * access, and when access is refused it records the requested URL and produces no page.
 */
package jetbrains.charisma.historyWatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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

public class HistoryWatcher_RootHtmlTemplateController extends RootTemplateController {

  public HistoryWatcher_RootHtmlTemplateController() {
    super("HistoryWatcher");
  }

  /**
   * The id value from the URL becomes the "issueId" action parameter, and the action is marked
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("HistoryWatcher", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // These names match the keys the root component reads in initTemplateParameters.
      return new String[]{"issue", "issueId"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "HistoryWatcher";
      // Upper-cases the first letter and keeps the rest: "HistoryWatcher" stays "HistoryWatcher",
      // which is the name used for the template and its ref.
      rootTemplateName = (StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1));
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map is given to the layout and then filled through the root component, so the
      // layout sees the values the root writes.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // The layout is passed as the root's parent, and the root is set as the layout's nested
      // component, linking the two in both directions.
      TemplateComponent templateComponent = new HistoryWatcher_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root is pushed as current before filling parameters and checking access, since its
      // methods read the current component from the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(
          BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the root component, is returned, so the page renders inside the SmartUI
      // layout.
      return layoutComponent;
    }
  }
}
