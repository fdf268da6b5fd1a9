/*
 * Builds the HistoryBrowser page for a request. The controller turns an incoming id value into an
 * action that carries it as the "issueId" parameter. When asked for its component, the action
 * nests a HistoryBrowser template component inside the SmartAdmin layout, and both share one
 * parameter map that the template component fills. If the access check fails, the requested URL is
 * stored through the security navigator and null is returned instead of the layout.
 */
package jetbrains.charisma.smartui.eventBrowser;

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

public class HistoryBrowser_RootHtmlTemplateController extends RootTemplateController {

  public HistoryBrowser_RootHtmlTemplateController() {
    super("HistoryBrowser");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The value is bound under "issueId", the first of the parameter names the action declares.
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    // The true argument marks the action as transactional.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("HistoryBrowser", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These are the request parameter names the action reads; "debug" and "repair" are accepted
      // alongside the id.
      return new String[]{"issueId", "debug", "repair"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "HistoryBrowser";
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The map starts empty and is given to the layout before the template component fills it, so
      // the layout reads the same entries.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new HistoryBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The page sits inside the layout, and the caller receives the layout rather than the page.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component stays pushed while its parameters are filled and access is checked; on
      // denial the method returns before the pop.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // On denial, the full URL with "?" and the query string is saved, and null is returned.
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }    
  }
}
