/*
 * Serves the Issues page as a root template controller. createAction binds the incoming id value
 * as folderId and makes a transactional Action. That Action builds the Issues template nested in
 * the SmartUI layout, fills its parameters and checks access. It returns the layout as the
 * component to render, or returns null after saving the requested URL when access is denied.
 */
package jetbrains.charisma.smartui.workspace;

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

public class Issues_RootHtmlTemplateController extends RootTemplateController {
  public Issues_RootHtmlTemplateController() {
    super("Issues");
  }
  
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("folderId", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }
  
  
  private static class Action extends TemplateActionController {
    
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Issues", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    
    protected String[] getActionParameterNames() {
      return new String[]{"folderId", "q", "p", "f", "issueFolder"};
    }
    
    public TemplateComponent createTemplateComponent(TBuilderContext thisContentBuilder) {
      String rootTemplateName = "Issues";
      // Upper-cases the first character of the template name; for "Issues" this leaves "Issues"
      // unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      thisContentBuilder.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout gets the same map object that fillTemplateParameters fills below.
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      thisContentBuilder.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root template is pushed as current before its parameters are filled and its access is
      // checked, and it is popped once the check passes.
      thisContentBuilder.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, thisContentBuilder);
      // On denied access, the full request URL, with a ? and the query string appended, is saved
      // through the securityNavigator bean and no component is returned.
      if(!templateComponent.hasAccess(thisContentBuilder))
      {
        {
          ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
          return null;
        }
      }
      thisContentBuilder.popCurrentTemplateComponent();
      // The layout, not the Issues template, is returned; the template renders as the layout's
      // nested component.
      return layoutComponent;
    }
  }
}
