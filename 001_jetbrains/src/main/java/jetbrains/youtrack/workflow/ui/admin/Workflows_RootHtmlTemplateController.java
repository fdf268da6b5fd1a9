/*
 * Serves the "Workflows" admin page. createAction builds a transactional action, and when that
 * action creates its component it nests the Workflows root component inside the SmartAdmin layout.
 * The root component is made current on the builder context, given its parameters and checked for
 * access, in that order. A user without access has the requested URL saved and gets null instead
 * of a component.
 */
package jetbrains.youtrack.workflow.ui.admin;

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

public class Workflows_RootHtmlTemplateController extends RootTemplateController {
  public Workflows_RootHtmlTemplateController() {
    super("Workflows");
  }

  
  /**
   * The id parameter value is not read; every action gets a null id parameter and is created as
   * transactional.
   */
  public ActionController createAction(final String idParameterValue,
                                       final String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }


  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter, final boolean transactional) {
      super("Workflows", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "Workflows";
      // Only the first character is upper-cased, so "Workflows" stays "Workflows". That name is
      // used for the builder context, the component and its ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map is shared by both components: the layout is built with it, and the root component
      // fills it through fillTemplateParameters.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      final LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);

      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      // Passing this action and null parameters makes the root component start from an empty map
      // through initTemplateParameters.
      TemplateComponent templateComponent = new Workflows_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component must be current while its parameters are filled and its access checked,
      // because both read from the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is returned rather than the root component; the layout holds the root as its
      // nested component.
      return layoutComponent;
    }
  }

}
