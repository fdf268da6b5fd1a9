/*
 * Serves the RegisterUserForm page to anonymous visitors inside the LoggedOut layout. createAction
 * makes an Action whose createTemplateComponent wraps a RegisterUserForm_RootHtmlTemplateComponent
 * in the layout. While the page is pushed as the current component, it fills the map it shares
 * with the layout, and then the layout is returned. The page's own access check can make that
 * result null. Access to the action itself depends only on UserImpl.canBeCreated.
 */
package jetbrains.charisma.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class RegisterUserForm_RootHtmlTemplateController extends RootTemplateController {
  public RegisterUserForm_RootHtmlTemplateController() {
    super("RegisterUserForm");
  }

  /**
   * The action name is ignored, and the id parameter is always null.
   */
  public ActionController createAction(final String actionName, final String windowId) {
    IdParameter idParameter = null;
    return new RegisterUserForm_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter) {
      super("RegisterUserForm", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * The action declares "user" as its only request parameter name.
     */
    protected String[] getActionParameterNames() {
      return (new String[]{"user"});
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "RegisterUserForm";
      // Only the first character is upper-cased, so "RegisterUserForm" comes out unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("LoggedOut");

      TemplateComponent templateComponent = new RegisterUserForm_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The page's access check runs after its parameters are filled, so it can depend on them.
      // When the check fails, the caller gets null instead of the layout.
      if (!(templateComponent.hasAccess(builderContext
      ))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent(
      );

      return layoutComponent;
    }

    @Override
    public boolean hasAccess(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
      // Access for the action follows UserImpl.canBeCreated alone; neither the root map nor the
      // builder context is consulted.
      return UserImpl.canBeCreated();
    }

    public boolean allowAnonymous() {
      return true;
    }
  }
}
