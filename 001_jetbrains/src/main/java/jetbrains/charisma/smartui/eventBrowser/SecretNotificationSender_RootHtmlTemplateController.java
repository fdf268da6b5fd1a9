/*
 * Builds the SecretNotificationSender page inside the SmartAdmin layout. createAction always
 * returns an Action with no id parameter in transactional mode, and the framework then asks that
 * Action for its component tree. createTemplateComponent sets the current template and layout
 * names on the builder context and nests the page component inside the layout. The page then fills
 * the parameter map that the layout already holds. If the page denies access, the requested URL is
 * saved and null is returned in place of the layout.
 */
package jetbrains.charisma.smartui.eventBrowser;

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

public class SecretNotificationSender_RootHtmlTemplateController extends RootTemplateController {
  public SecretNotificationSender_RootHtmlTemplateController() {
    super("SecretNotificationSender");
  }

  /**
   * idParameterValue is never read, so every action gets a null IdParameter and the page is not
   * tied to any entity id.
   */
  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("SecretNotificationSender", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "SecretNotificationSender";
      // Upper-cases only the first character, so "SecretNotificationSender" comes out unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout and the page share this one map; the layout gets it empty here, and the page
      // fills it at fillTemplateParameters below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent = new SecretNotificationSender_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before parameters are filled and access is checked, so both calls
      // see it as the current component; it is popped only when access is granted.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Saves the request URL plus "?" plus the query string through the securityNavigator bean,
      // then returns null instead of a layout.
      if (!templateComponent.hasAccess(builderContext)) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
