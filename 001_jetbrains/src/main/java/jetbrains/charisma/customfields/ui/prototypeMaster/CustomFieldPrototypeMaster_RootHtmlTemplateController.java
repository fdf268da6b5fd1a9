/*
 * Serves the CustomFieldPrototypeMaster admin page. createAction returns a transactional action,
 * and that action nests the page template inside the SmartAdmin layout. The template fills a
 * parameter map it shares with the layout, and only then is access checked. If access is denied,
 * the requested URL is saved with the security navigator and null is returned instead of a
 * component.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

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

public class CustomFieldPrototypeMaster_RootHtmlTemplateController extends RootTemplateController {
  public CustomFieldPrototypeMaster_RootHtmlTemplateController() {
    super("CustomFieldPrototypeMaster");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // idParameterValue is not used, so the action is always created with a null id parameter.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("CustomFieldPrototypeMaster", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // The action accepts a single request parameter named "prototype".
      return new String[]{"prototype"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CustomFieldPrototypeMaster";
      // The first character is upper-cased, which leaves "CustomFieldPrototypeMaster" unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // This map is shared by the layout and the nested template, so values filled in by the
      // template are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      {
        LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
        layoutComponent.setRefName(layoutComponent.getTemplateName());
        builderContext.setCurrentLayoutName("SmartAdmin");

        {
          TemplateComponent templateComponent = new CustomFieldPrototypeMaster_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
          layoutComponent.setNestedTemplateComponent(templateComponent);
          templateComponent.setRefName(rootTemplateName);
          // The component is pushed as the current one before it fills parameters and is checked
          // for access.
          builderContext.pushCurrentTemplateComponent(templateComponent);
          templateComponent.fillTemplateParameters(templateParameters, builderContext);
          if (!(templateComponent.hasAccess(builderContext))) {
            SecurityNavigator navigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
            // The full request URL and its query string, joined by "?", are stored with the
            // security navigator before the null result.
            navigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
            return null;
          }
          builderContext.popCurrentTemplateComponent();
          return layoutComponent;
        }
      }
    }
  }
}
