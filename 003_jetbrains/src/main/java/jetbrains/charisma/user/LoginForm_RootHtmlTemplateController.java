/*
 * Serves the LoginForm page to anonymous visitors. createAction makes an Action, and its
 * createTemplateComponent wraps a LoginForm_RootHtmlTemplateComponent inside a LoggedOut layout
 * and returns the layout as the root to render. The layout and the page share one parameter map,
 * which the page fills while it is the current component on the builder context. fillParameters
 * adds a bodyClass entry read from that current component.
 */
package jetbrains.charisma.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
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

public class LoginForm_RootHtmlTemplateController extends RootTemplateController {
  public LoginForm_RootHtmlTemplateController() {
    super("LoginForm");
  }

  /**
   * The action name is ignored, so each call yields an Action for the given window with a null id
   * parameter.
   */
  public ActionController createAction(final String actionName, final String windowId) {
    IdParameter idParameter = null;
    return new LoginForm_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter) {
      super("LoginForm", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * The action declares "username" as its only request parameter name.
     */
    protected String[] getActionParameterNames() {
      return (new String[]{"username"});
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "LoginForm";
      // Upper-cases the first character and keeps the rest, so "LoginForm" stays "LoginForm". The
      // result becomes both the current template name and the page's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("LoggedOut");

      TemplateComponent templateComponent = new LoginForm_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The page is the current component only while it fills the shared map, so any lookup of the
      // current component made during filling finds this page. Popping afterwards restores the
      // previous top.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent(
      );

      // The layout is returned rather than the page; the page is reached from it as the nested
      // component set above.
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      return true;
    }

    @Override
    public void fillParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
      // Casts the current component to the LoginForm page, so this must run while that page is on
      // top, or a ClassCastException follows. When isBookmarklet is true, bodyClass is
      // "bookmarklet"; otherwise no class name is given.
      MapSequence.fromMap(templateParameters).put("bodyClass", ((LoginForm_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isBookmarklet() ? "bookmarklet" : "");
      return;
    }
  }
}
