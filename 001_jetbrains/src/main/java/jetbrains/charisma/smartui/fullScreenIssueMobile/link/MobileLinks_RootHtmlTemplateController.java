/*
 * Serves the "MobileLinks" page as a root controller. createAction makes an Action that accepts
 * the "issue" request parameter. Its createTemplateComponent wraps the links page in the MobileUI
 * layout, lets the page fill the layout's parameters, and checks access before returning the
 * layout. On denial it records the requested URL and returns null.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

@SuppressWarnings("all")
public class MobileLinks_RootHtmlTemplateController extends RootTemplateController {
  public MobileLinks_RootHtmlTemplateController() {
    super("MobileLinks");
  }
  /**
   * Both arguments are unused for the id: every action gets a null id parameter and is marked
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("MobileLinks", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    /**
     * The only request parameter the action takes, matching the key the page component reads in
     * initTemplateParameters.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MobileLinks";
      // Upper-cases the first character; "MobileLinks" already starts with a capital, so the name
      // stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The empty map handed to the layout is the one the root component fills next, so the layout
      // sees the title, body class and issue.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      // The root component gets this action, so its parameters come from the request, and the
      // layout as its parent.
      TemplateComponent templateComponent = new MobileLinks_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed first because the component's fill and access methods read the issue through the
      // builder's current component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Popped only on the allowed path; the caller gets the layout, which holds the root
      // component as its nested component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
