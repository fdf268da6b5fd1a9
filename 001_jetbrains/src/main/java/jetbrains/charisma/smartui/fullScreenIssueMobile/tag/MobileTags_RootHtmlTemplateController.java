/*
 * Serves the MobileTags page as a request action. createAction makes a transactional Action, and
 * that Action builds the component tree for each request. It declares "issue" as its only action
 * parameter and wraps the tag page in the MobileUI layout. It then checks access, and on denial it
 * records the requested URL and returns no component.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartui.fullScreenIssueMobile.layout.MobileUI_LayoutComponent;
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

public class MobileTags_RootHtmlTemplateController extends RootTemplateController {

  public MobileTags_RootHtmlTemplateController() {
    super("MobileTags");
  }

  /**
   * The idParameterValue argument is not used. The id parameter is always null and the action is
   * always transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new MobileTags_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("MobileTags", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * Names the request parameters the action collects. "issue" is the one that the tag
     * component's initTemplateParameters converts to an entity.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    /**
     * The layout and the root component receive the same parameter map, so whatever
     * fillTemplateParameters writes into it reaches the layout. The root component is pushed as
     * the builder's current component so that filling and the access check can read the issue from
     * it.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MobileTags";
      // Only the first character is upper-cased. For example, "MobileTags" stays "MobileTags",
      // which is then used as the template name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      // Passing this Action as the controller is what initTemplateParameters checks before it
      // decodes the issue from the request.
      TemplateComponent templateComponent = new MobileTags_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // On denial the request URL, then "?", then the query string are joined and saved with the
      // security navigator, and null is returned instead of the layout. For example, URL
      // ".../MobileTags" with query "issue=X" is saved as ".../MobileTags?issue=X".
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
