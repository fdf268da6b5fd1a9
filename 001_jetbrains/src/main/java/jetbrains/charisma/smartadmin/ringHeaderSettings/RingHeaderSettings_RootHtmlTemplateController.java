/*
 * Serves the RingHeaderSettings page. createAction makes a transactional action with no id
 * parameter, and that action builds the component tree for a request. The tree is a SmartAdmin
 * layout wrapping the settings component, with the layout built on the same parameter map that the
 * settings component later fills. The settings component is pushed as current on the builder
 * context while its parameters are filled and its access is checked.
 */
package jetbrains.charisma.smartadmin.ringHeaderSettings;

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

public class RingHeaderSettings_RootHtmlTemplateController extends RootTemplateController {
  public RingHeaderSettings_RootHtmlTemplateController() {
    super("RingHeaderSettings");
  }

  /**
   * idParameterValue is not used. Every action gets a null IdParameter and is created as
   * transactional.
   */
  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("RingHeaderSettings", windowId, actionFactory, transactional);
      setIdParameter(idParameter);

    }
    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "RingHeaderSettings";
      // Upper-cases the first character and keeps the rest. "RingHeaderSettings" stays unchanged,
      // while "ringHeaderSettings" would become "RingHeaderSettings".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // Passing this action makes the component's initTemplateParameters start from an empty map.
      // The layout is its parent and also holds it as its nested component.
      TemplateComponent templateComponent = new RingHeaderSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // If access is denied, the request URL, a "?" and the query string are saved through
      // SecurityNavigator, and null is returned in place of the layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // On success the component is popped, and the layout, not the settings component, is
      // returned as the root to render.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;

    }

  }
}
