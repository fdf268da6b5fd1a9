/*
 * Serves the OpenIdIntegrationSettings page inside the SmartAdmin layout. createAction returns an
 * Action whose createTemplateComponent builds the layout, nests the root template component in it,
 * fills the parameter map they share, checks access, and returns the layout as the page root.
 * Access requires the current user to hold the ADMIN_APP permission, and fillParameters supplies
 * the page title.
 */
package jetbrains.charisma.openid.web;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class OpenIdIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {

  public OpenIdIntegrationSettings_RootHtmlTemplateController() {
    super("OpenIdIntegrationSettings");
  }

  /**
   * Every action name yields the same kind of Action, and its id parameter is always null.
   */
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("OpenIdIntegrationSettings", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "OpenIdIntegrationSettings";
      // Upper-cases the first letter; "OpenIdIntegrationSettings" already starts with a capital,
      // so the name stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      TemplateComponent templateComponent;

      // The layout receives this map at construction, and fillTemplateParameters fills it later,
      // so the title set in fillParameters reaches the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      templateComponent = new OpenIdIntegrationSettings_RootHtmlTemplateComponent(
        this,
        layoutComponent,
        rootTemplateName,
        null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The root is made the current component so that filling the parameters and the access check
      // run against it; it is popped only after both.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When the current user lacks access, null is returned instead of a layout.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      // The layout is returned rather than the root, because the root is rendered as the layout's
      // nested component.
      return layoutComponent;
    }

    public boolean hasAccess(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
      {
        // Loads the current resident's persistent User instance and checks for ADMIN_APP
        // permission in the resident's context.
        UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"));
        return user.hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
      }

    }

    public void fillParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
      // Sets the "title" entry in the shared map, which the SmartAdmin layout was given.
      MapSequence.fromMap(templateParameters).put("title", "OpenId Integration Settings");
    }

  }
}
