/*
 * Serves the settings page for the "Jetpass" route. createAction returns a transactional Action
 * with no id parameter, and the Action's createTemplateComponent assembles the page. It wraps the
 * root settings component in the SmartAdmin layout, makes the root the builder context's current
 * component while filling parameters and checking access, and then returns the layout. A user
 * without access gets null instead, and the requested URL, with its query string, is saved with
 * the security navigator.
 */
package jetbrains.youtrack.jetpass.settings;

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

public class Jetpass_RootHtmlTemplateController extends RootTemplateController {
  public Jetpass_RootHtmlTemplateController() {
    super("Jetpass");
  }

  /**
   * Every action is created with a null id parameter and with transactional set to true.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);

  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Jetpass", windowId, actionFactory, transactional);

      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Jetpass";

      // Upper-cases the first character: "Jetpass" stays "Jetpass", which is then used as
      // the template and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);

      // The context records the template name and, below, the layout name before the components
      // that render under them are created.
      builderContext.setCurrentTemplateName(rootTemplateName);

      // This same map object is given to the layout and later filled by the root component, so
      // values the root writes reach the layout.
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root gets this action as controller and the layout as parent; the layout then renders
      // it as its nested component.
      TemplateComponent templateComponent = new Jetpass_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);

      // Pushed so that filling parameters and the access check run with the root as the current
      // component.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // On denial the full URL is rebuilt for saving: a request for "/p" with query "a=1" is
      // stored as "/p?a=1", and one with no query is stored as "/p".
      if (!templateComponent.hasAccess(builderContext)) {
        final StringBuffer requestURL = BaseApplication.getRequest().getRequestURL();
        final String queryString = BaseApplication.getRequest().getQueryString();
        // only add the query part when the request has one
        if (queryString != null) {
          requestURL.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestURL.toString());
        return null;
      }

      // Restores the context's previous current component before handing back the layout, which is
      // the top of the rendered tree.
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

  }

}
