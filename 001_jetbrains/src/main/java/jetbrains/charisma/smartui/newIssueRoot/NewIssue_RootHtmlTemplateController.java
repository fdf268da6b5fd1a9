/*
 * Serves the NewIssue page: createAction makes a transactional Action, whose
 * createTemplateComponent places the NewIssue root component inside the SmartUI layout, fills its
 * parameters and checks access. The root component is pushed as the builder's current component
 * while its parameters are filled and access is checked. It is popped before the layout is
 * returned. Callers receive the layout, or null when access is denied.
 */
package jetbrains.charisma.smartui.newIssueRoot;

import java.util.HashMap;
import java.util.Map;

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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Entry point for the NewIssue page. It has no id parameter; a request carries the project,
 * summary, description, clearDraft and draftId action parameters.
 */
public class NewIssue_RootHtmlTemplateController extends RootTemplateController {
  public NewIssue_RootHtmlTemplateController() {
    super("NewIssue");
  }
  /**
   * No id parameter is used, so each action gets null.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // The action runs inside a transaction.
    return new NewIssue_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("NewIssue", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    protected String[] getActionParameterNames() {
      // These names must match the keys read in
      // NewIssue_RootHtmlTemplateComponent.initTemplateParameters.
      return new String[]{"project", "summary", "description", "clearDraft", "draftId"};
    }
    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "NewIssue";
      // Upper-cases the first letter: "NewIssue" stays "NewIssue", and "newIssue" would become
      // "NewIssue".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The map starts empty and is filled by fillTemplateParameters below; the layout receives
      // this same map object.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The SmartUI layout wraps the new issue component, and the layout is what this method
      // returns.
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(Action.this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      // The layout name matches the name SmartUI_LayoutComponent passes to PageLayoutComponent.
      builderContext.setCurrentLayoutName("SmartUI");
      // The parent is the layout and the parameter map is null here; the parameters come from
      // fillTemplateParameters instead.
      TemplateComponent templateComponent = new NewIssue_RootHtmlTemplateComponent(Action.this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before filling and the access check, since both take the builder
      // context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // On denied access, the full request URL with its query string is saved through
      // securityNavigator and null is returned instead of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
