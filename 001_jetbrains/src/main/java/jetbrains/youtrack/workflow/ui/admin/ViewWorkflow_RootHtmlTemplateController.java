/*
 * Builds the admin page that shows one workflow. The controller creates a transactional action
 * keyed by the "name" id parameter. When the action is asked for its template, it nests a
 * ViewWorkflow template component inside the SmartAdmin layout, and both share one parameter map
 * that the template fills before access is checked. If access is denied, the requested URL is
 * saved through the security navigator and no component is returned; otherwise the layout, holding
 * the template, is returned for rendering.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class ViewWorkflow_RootHtmlTemplateController extends RootTemplateController {

  public ViewWorkflow_RootHtmlTemplateController() {
    super("ViewWorkflow");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is bound under "name", which is also one of the action parameter names
    // listed below.
    IdParameter idParameter = new IdParameter("name", idParameterValue);

    // The final true makes the action transactional.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("ViewWorkflow", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"w", "name", "project"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ViewWorkflow";

      // Only the first character is upper-cased; for "ViewWorkflow" the result is unchanged ("V" +
      // "iewWorkflow").
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout gets this map before it is filled, so the values the template puts in at
      // fillTemplateParameters are the ones the layout sees.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // init layout part
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      // init template part
      TemplateComponent templateComponent = new ViewWorkflow_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the layout to its nested template; the reference name set next is the same
      // capitalized root name.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The template stays current while its parameters are filled and its access is checked, and
      // is popped only once access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      // fill and check template params
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // The saved URL is the request URL followed by "?" and the raw query string.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        // Returning null means there is no component to render for this request.
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      // The layout, not the template, is returned; the template is rendered through it as its
      // nested component.
      return layoutComponent;
    }

  }

}
