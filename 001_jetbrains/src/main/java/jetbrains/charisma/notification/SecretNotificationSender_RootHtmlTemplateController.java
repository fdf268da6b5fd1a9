/*
 * Root controller for the "SecretNotificationSender" page. Each action it creates builds that
 * page's template component, nested inside a SmartUI layout component, and checks access before
 * handing the layout back as the root to render.
 */
package jetbrains.charisma.notification;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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
import org.apache.commons.lang.StringUtils;

public class SecretNotificationSender_RootHtmlTemplateController extends RootTemplateController {

  public SecretNotificationSender_RootHtmlTemplateController() {
    super("SecretNotificationSender");
  }

  /**
   * idParameterValue is not used: the action always gets a null id parameter and is flagged as a
   * submit.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory parent, IdParameter idParameter, boolean isSubmit) {
      super("SecretNotificationSender", windowId, parent, isSubmit);
      setIdParameter(idParameter);
    }

    /**
     * Order matters: the template is pushed as the current component before its parameters are
     * filled and its access is checked, so both steps see it as current.
     */
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateId = "SecretNotificationSender";
      // "SecretNotificationSender" already starts with an upper-case letter, so capitalize leaves
      // it unchanged.
      templateId = StringUtils.capitalize(templateId);
      builderContext.setCurrentTemplateName(templateId);

      // The layout parameter map starts empty and is passed later to fillTemplateParameters as
      // well.
      Map<String, Object> layoutParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, layoutParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartUI");

      // The page template's parent is the layout, and the layout holds it as its nested component,
      // so rendering the layout includes the page.
      TemplateComponent templateComponent = new SecretNotificationSender_RootHtmlTemplateComponent(this, layoutComponent, templateId, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(templateId);
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(layoutParameters, builderContext);

      if (!templateComponent.hasAccess(builderContext)) {
        // remember the requested URL before access is denied
        SecurityNavigator securityNavigator = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator"));
        // Rebuilds the full requested URL; a request for /page with query a=1 is saved as
        // /page?a=1, and without a query only the URL is saved.
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        securityNavigator.saveRequestedUrl(requestedUrl.toString());
        // Returning null means no component tree is produced for this request.
        return null;
      }

      // On success the template is popped and the layout, not the template, is returned as the
      // root component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
