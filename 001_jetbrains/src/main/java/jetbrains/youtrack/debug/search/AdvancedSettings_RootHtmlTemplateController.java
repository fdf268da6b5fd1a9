/*
 * Serves the "AdvancedSettings" page as a root template controller. createAction gives back a
 * transactional Action without an id parameter. Action.createTemplateComponent builds a SmartAdmin
 * layout, nests the AdvancedSettings component in it, and fills the parameters. It returns the
 * layout, or null after saving the requested URL when the user lacks access.
 */
package jetbrains.youtrack.debug.search;

import java.util.HashMap;
import java.util.Map;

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

import org.apache.commons.lang3.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class AdvancedSettings_RootHtmlTemplateController extends RootTemplateController {

  public AdvancedSettings_RootHtmlTemplateController() {
    super("AdvancedSettings");
  }

  /**
   * idParameterValue is ignored: the action always gets a null id parameter and is always
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("AdvancedSettings", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }


    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "AdvancedSettings";
      // The template name gets its first letter upper-cased: "AdvancedSettings" stays whole. That
      // value is used for the context name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout is created first because the content component takes it as its parent and is
      // then set as its nested component; the layout is what gets returned.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      // The current layout name is set to "SmartAdmin" in the builder context before the content
      // component is created.
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new AdvancedSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The component is pushed as current so fillTemplateParameters and the access check run with
      // it as the builder context's current template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // The component is popped from the builder context only after the access check has passed.
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
