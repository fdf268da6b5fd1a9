/*
 * Turns a request for the EditWorkflowInternal page into rendered markup. createAction keeps the
 * incoming id value as the "name" parameter and returns a transactional Action. That Action's
 * createTemplateComponent places the page's template component inside a SmartAdmin layout, lets
 * the component fill a parameter map that was also given to the layout, and checks access. It
 * returns the layout for rendering, or stores the requested URL and returns null when access is
 * denied.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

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

public class EditWorkflowInternal_RootHtmlTemplateController extends RootTemplateController {
  public EditWorkflowInternal_RootHtmlTemplateController() {
    super("EditWorkflowInternal");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value arrives under the parameter name "name", which is also one of the action
    // parameter names listed below.
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EditWorkflowInternal", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"w", "name"};
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "EditWorkflowInternal";
      // Only the first letter is upper-cased, so "EditWorkflowInternal" stays whole. This
      // value serves as both the template name and the ref name below.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      final LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      // The layout is referenced by its own template name, while the nested component below is
      // referenced by the root template name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      final TemplateComponent templateComponent = new EditWorkflowInternal_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component stays current on the builder context while parameters are filled and access
      // is checked; it is popped only on the success path.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        final SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // Stores the full request URL plus its query string so the security navigator can send the
        // user back to it.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }
}
