/*
 * Serves the WorkSchedule page: createAction makes a transactional Action with no id parameter,
 * and that Action's createTemplateComponent builds the component tree when asked. The tree nests
 * the WorkSchedule root component inside a SmartAdmin layout, and both share one parameter map.
 * While it builds, the builder context records the current template and layout names and keeps the
 * root component on its stack. An access check then decides whether the layout is returned or the
 * requested URL is saved and null is returned.
 */
package jetbrains.youtrack.timetracking.ui;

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

@SuppressWarnings({"ALL", "unchecked", "RedundantTypeArguments"})
public class WorkSchedule_RootHtmlTemplateController extends RootTemplateController {
  public WorkSchedule_RootHtmlTemplateController() {
    super("WorkSchedule");
  }

  // The id parameter value is ignored, so every action has a null id parameter and is marked
  // transactional.
  public ActionController createAction(final String idParameterValue, final String windowId) {
    IdParameter idParameter;
    idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  @SuppressWarnings("deprecation")
  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter, final boolean transactional) {
      super("WorkSchedule", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "WorkSchedule";
      // Upper-cases the first character; "WorkSchedule" already starts with a capital, so it comes
      // out unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new WorkSchedule_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before its parameters are filled, so it is the current component
      // on the stack while they are filled.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is returned, not the root component, because the layout wraps and renders the
      // nested WorkSchedule component.
      return layoutComponent;
    }
  }
}
