/*
 * Builds the request action for the SSL management page. createAction returns an Action that has
 * no id parameter. When the page is rendered, the Action creates a SmartAdmin layout, nests the
 * root SslManagement component inside it, and fills that component's parameters. It then checks
 * access: if access is denied, it saves the requested URL and returns null; otherwise it returns
 * the layout, which renders the nested page. The builder's current template and layout names are
 * set first, and the root component stays pushed on the builder while parameters are filled and
 * access is checked.
 */
package jetbrains.youtrack.ssl.ui;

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

public class SslManagement_RootHtmlTemplateController extends RootTemplateController {

  public SslManagement_RootHtmlTemplateController() {
    super("SslManagement");
  }

  /**
   * The incoming id value is ignored because this page takes no id. Every action is created as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("SslManagement", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "SslManagement";
      // Upper-cases only the first character. "SslManagement" already starts with a capital
      // letter, so the name stays the same. StringUtils.substring does not throw on short strings.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The same parameter map instance is given to the layout and is later filled by the root
      // component.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The layout is passed as the parent, so the root component renders inside the SmartAdmin
      // page frame.
      TemplateComponent templateComponent = new SslManagement_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed before filling parameters and checking access, so both run with this component as
      // the builder's current template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // The full URL, including any query string, is rebuilt so that the security navigator can
        // store the exact page that was requested.
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        // A null result means this page's content is not rendered.
        return null;
      }

      // On success the root component is popped again and the layout is returned as the top-level
      // component.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
