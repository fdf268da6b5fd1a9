/*
 * Serves the "CustomFieldsConfiguration" root page. createAction returns a transactional Action,
 * and the Action's createTemplateComponent builds the page's root component nested inside a
 * SmartAdmin layout. It then fills the template parameters, checks access, and returns the layout
 * on success. On denied access it saves the requested URL and returns null.
 */
package jetbrains.charisma.customfields.ui;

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

public class CustomFieldsConfiguration_RootHtmlTemplateController extends RootTemplateController {

  public CustomFieldsConfiguration_RootHtmlTemplateController() {
    super("CustomFieldsConfiguration");
  }

  /**
   * idParameterValue is not used; the action always gets a null IdParameter and runs as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("CustomFieldsConfiguration", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CustomFieldsConfiguration";
      // Upper-cases the first character of the template name. "CustomFieldsConfiguration" already
      // starts upper-case, so the name is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout and the root component share one parameter map, so values filled in by
      // fillTemplateParameters are visible to the layout too.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component takes the layout as its parent and gets null parameters, and the layout
      // is then told to nest it.
      TemplateComponent templateComponent = new CustomFieldsConfiguration_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed so that fillTemplateParameters and hasAccess see it as the current
      // template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // remember the requested page so it can be reopened after login
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // The query string is appended after "?" only when present; for example,
        // ".../customFields" with "tab=1" becomes ".../customFields?tab=1".
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        return null;
      }
      // On success the component is popped and the layout is returned, because the layout renders
      // the nested root component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }
}
