/*
 * Serves the FeatureFlags page: createAction makes a transactional Action for each request,
 * ignoring the id parameter value and passing a null IdParameter. The Action nests the
 * FeatureFlags root component inside a SmartAdmin layout, fills its parameters and checks access.
 * A permitted request gets the layout back to render, while a refused one has its full URL saved
 * with the securityNavigator and gets null.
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

public class FeatureFlags_RootHtmlTemplateController extends RootTemplateController {

  public FeatureFlags_RootHtmlTemplateController() {
    super("FeatureFlags");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new FeatureFlags_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("FeatureFlags", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "FeatureFlags";
      // Only the first character is upper-cased, so "FeatureFlags" stays "FeatureFlags".
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared: the layout is created with it, and the root component then fills the
      // same map through fillTemplateParameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component gets this action as its controller and the layout as its parent, and is
      // set as the layout's nested component before being pushed as the builder's current
      // component.
      TemplateComponent templateComponent = new FeatureFlags_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The pushed component is popped only on the permitted path; the refused path returns as
      // soon as the URL has been saved.
      if (!(templateComponent.hasAccess(builderContext))) {
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // only add the query part when the request has one
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        return null;
      } else {
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      }
    }
  }
}
