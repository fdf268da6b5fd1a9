/*
 * Serves the LDAP authentication settings page as a root request handler. Each request gets a
 * transactional Action, which wraps the page component inside the SmartAdmin layout. The Action
 * links layout and page, lets the page fill the layout's parameters, and then checks access. If
 * access is denied, it saves the requested URL with the security navigator and returns null.
 * Otherwise it returns the layout as the component to render.
 */
package jetbrains.charisma.ldap.ui;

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

public class LdapAuthenticationSettings_RootHtmlTemplateController extends RootTemplateController {

  public LdapAuthenticationSettings_RootHtmlTemplateController() {
    super("LdapAuthenticationSettings");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The incoming id value is ignored; this page takes no id, so the action is always given a
    // null id parameter.
    IdParameter idParameter = null;

    return new LdapAuthenticationSettings_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("LdapAuthenticationSettings", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      {
        String rootTemplateName = "LdapAuthenticationSettings";
        {
          // Upper-cases the first character of the template name. For "LdapAuthenticationSettings"
          // the result is unchanged, because the name already starts with a capital L.
          rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
        }
        builderContext.setCurrentTemplateName(rootTemplateName);
        final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
        {
          LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
          layoutComponent.setRefName(layoutComponent.getTemplateName());
          builderContext.setCurrentLayoutName("SmartAdmin");
          // The page is created with the layout as its parent and null parameters, and the layout
          // is then told to nest it, so each holds a reference to the other.
          TemplateComponent templateComponent = new LdapAuthenticationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
          layoutComponent.setNestedTemplateComponent(templateComponent);
          templateComponent.setRefName(rootTemplateName);
          // The page is pushed so that filling parameters and checking access both run with it as
          // the current component.
          builderContext.pushCurrentTemplateComponent(templateComponent);
          // This fills the same templateParameters map the layout was constructed with, which is
          // how the page's title reaches the layout.
          templateComponent.fillTemplateParameters(templateParameters, builderContext);
          if (!(templateComponent.hasAccess(builderContext))) {
            ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl((BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString())).toString());
            return null;
          }
          builderContext.popCurrentTemplateComponent();

          return layoutComponent;
        }
      }

    }
  }

}
