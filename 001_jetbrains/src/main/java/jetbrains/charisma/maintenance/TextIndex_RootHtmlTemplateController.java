/*
 * Serves the TextIndex admin page. createAction returns a transactional Action. For each request,
 * Action.createTemplateComponent builds the TextIndex root component nested inside the SmartAdmin
 * layout, records the template and layout names in the builder context, fills the template
 * parameters and checks access. On success it returns the layout; on denial it saves the requested
 * URL and returns null.
 */
package jetbrains.charisma.maintenance;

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

public class TextIndex_RootHtmlTemplateController extends RootTemplateController {

  public TextIndex_RootHtmlTemplateController() {
    super("TextIndex");
  }

  /**
   * The action always gets a null id parameter and is transactional, whatever idParameterValue
   * holds.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("TextIndex", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "TextIndex";
      // The first character is upper-cased, so the name TextIndex stays TextIndex.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      // The layout's ref name is its own template name, while the nested component below gets the
      // root template name as its ref name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new TextIndex_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root component is made current so that fillTemplateParameters and hasAccess see it; it
      // is popped only on the success path.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // When access is denied, the request URL is saved with its query string appended after a
        // question mark, and null is returned instead of a component.
        ServiceLocator.<SecurityNavigator>getBean("securityNavigator").saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is returned rather than the root component, which is reachable through it as
      // the nested component.
      return layoutComponent;
    }

  }
}
