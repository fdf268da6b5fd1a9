/*
 * Serves as the root controller for the mobile issue page. For each request it creates a
 * transactional action keyed by the "issueId" parameter. That action builds the page as a MobileUI
 * layout component wrapping the IssueMobile root template component. It fills the template's
 * parameters, then checks access. If access is denied, it saves the requested URL with the
 * securityNavigator bean and returns null instead of a component.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartui.fullScreenIssueMobile.layout.MobileUI_LayoutComponent;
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

public class IssueMobile_RootHtmlTemplateController extends RootTemplateController {
  public IssueMobile_RootHtmlTemplateController() {
    super("IssueMobile");
  }

  /**
   * The raw id value is wrapped as the "issueId" parameter, and the action is always created as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new IssueMobile_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  /**
   * Each Action belongs to one window and reports "issueId" as its only action parameter.
   */
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("IssueMobile", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    protected String[] getActionParameterNames() {
      return new String[]{"issueId"};
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueMobile";
      // Upper-cases the first character; "IssueMobile" already starts with a capital, so it stays
      // "IssueMobile".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map is handed to the layout and later filled by the root component, so both share
      // one set of template parameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      TemplateComponent templateComponent = new IssueMobile_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the layout and the root component both ways: the root component's parent is the
      // layout, and the layout nests the root component.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is pushed as the current template component before
      // fillTemplateParameters and hasAccess run.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // Rebuilds the full URL the user asked for, e.g. ".../issue" plus "?id=5" gives
        // ".../issue?id=5", so the request can be resumed after access is granted.
        String requestedUrl = BaseApplication.getRequest().getRequestURL().toString();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl += "?" + queryString;
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl);
        return null;
      }
      // Pops the root component only on the success path, then returns the layout, which wraps the
      // root component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
