/*
 * Serves the "CommentWidget" page. The controller turns a raw issue id into a transactional
 * action. The action then builds a CommentsLayout layout with the CommentWidget root component
 * nested inside it, fills the component's parameters and returns the layout for rendering. Access
 * is checked only after the component is pushed onto the context and its parameters are filled.
 * When access is denied, the full request URL is saved with the security navigator and null is
 * returned in place of a layout. Anonymous callers are allowed to reach the action.
 */
package comments;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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

public class CommentWidget_RootHtmlTemplateController extends RootTemplateController {

  public CommentWidget_RootHtmlTemplateController() {
    super("CommentWidget");
  }

  /**
   * Wraps the raw id value in an IdParameter named "issueId", the same name the action lists first
   * among its parameters, and always passes true for the transactional flag.
   */
  public ActionController createAction(String idParameterValue, String webRWindowId) {
    IdParameter id = new IdParameter("issueId", idParameterValue);
    return new Action(webRWindowId, this, id, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String webRWindowId, ActionFactory factory, IdParameter id, boolean transactional) {
      super("CommentWidget", webRWindowId, factory, transactional);
      setIdParameter(id);
    }

    /**
     * "p" is the first-row offset that CommentsPager_HtmlTemplateComponent.getPageUrl puts into
     * page links, so the pager's links land back on this action.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issueId", "p", "login", "password"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext context) {

      String rootClassName = "CommentWidget";
      // Upper-cases only the first character and keeps the rest, so "CommentWidget" comes out
      // unchanged and is used as both the template name and the component's ref name.
      rootClassName = StringUtils.substring(rootClassName, 0, 1).toUpperCase() + StringUtils.substring(rootClassName, 1);
      context.setCurrentTemplateName(rootClassName);
      Map<String, Object> layoutParams = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layout = new CommentsLayout_LayoutComponent(this, layoutParams);
      layout.setRefName(layout.getTemplateName());
      context.setCurrentLayoutName("CommentsLayout");

      TemplateComponent component = new CommentWidget_RootHtmlTemplateComponent(this, layout, rootClassName, null);
      // The layout wraps the component: the layout, not the component, is what gets returned and
      // rendered.
      layout.setNestedTemplateComponent(component);
      component.setRefName(rootClassName);
      // Pushed before fillTemplateParameters, so code that reads the context's current component
      // during filling sees this one; it is popped only when access is granted.
      context.pushCurrentTemplateComponent(component);

      component.fillTemplateParameters(layoutParams, context);

      // remember the requested URL when the component denies access
      if (!component.hasAccess(context)) {
        SecurityNavigator navigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");

        // The saved URL is the request URL plus "?" plus the raw query string.
        navigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());

        return null;
      }
      context.popCurrentTemplateComponent();

      return layout;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}
