/*
 * Serves the JBA authentication settings page. createAction builds a transactional action with no
 * id parameter. Its createTemplateComponent nests the page component inside the SmartAdmin layout
 * and fills parameters through a shared map. It then checks access: if access is granted it
 * returns the layout as the root; if not, it saves the requested URL and returns null.
 */
package jetbrains.youtrack.jba.ui;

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

public class JbaAuthenticationSettings_RootHtmlTemplateController extends RootTemplateController {

  public JbaAuthenticationSettings_RootHtmlTemplateController() {
    super("JbaAuthenticationSettings");
  }

  /**
   * idParameterValue is ignored, so every action gets a null id parameter and has transactions
   * enabled.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory __actionFactory__, IdParameter idParameter, boolean enableTransactional) {
      super("JbaAuthenticationSettings", windowId, __actionFactory__, enableTransactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String __currTemplateName__ = "JbaAuthenticationSettings";
      // Upper-cases the first character and keeps the rest as the template name:
      // "JbaAuthenticationSettings" stays whole.
      __currTemplateName__ = StringUtils.substring(__currTemplateName__, 0, 1).toUpperCase() + StringUtils.substring(__currTemplateName__, 1);
      builderContext.setCurrentTemplateName(__currTemplateName__);
      // One map is handed to the layout and then filled by the nested component, so both see the
      // same parameters.
      Map<String, Object> __templateParameters__ = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, __templateParameters__);
      // The layout's ref name is simply its own template name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The page component takes the layout as its parent, and the layout is then told which
      // component it wraps, linking the two both ways.
      TemplateComponent templateComponent = new JbaAuthenticationSettings_RootHtmlTemplateComponent(this, layoutComponent, __currTemplateName__, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(__currTemplateName__);

      // Pushed before filling and the access check so both run with this component as current; it
      // is popped only on the success branch.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(__templateParameters__, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator)ServiceLocator.getBean("securityNavigator");
        // Saves the request URL plus "?" and the query string, for example ".../settings" and
        // "a=1" become ".../settings?a=1".
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        // Null means no page is produced for this request.
        return null;
      } else {
        builderContext.popCurrentTemplateComponent();
        return layoutComponent;
      }
    }
  }

}
