/*
 * Handles requests for the DescriptionMobile page by creating an Action that builds the component
 * tree: a MobileUI layout whose nested component is the DescriptionMobile root. The Action pushes
 * the root component, fills the shared parameter map and checks access. When access is granted it
 * pops the component and returns the layout for rendering; when access is denied it returns null.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.HashMap;
import java.util.Map;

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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class DescriptionMobile_RootHtmlTemplateController extends RootTemplateController {

  public DescriptionMobile_RootHtmlTemplateController() {
    super("DescriptionMobile");
  }

  /**
   * The id parameter value is ignored; every action gets a null id parameter and runs as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("DescriptionMobile", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * "issue" is the only declared request parameter; the root component reads it in
     * initTemplateParameters.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "DescriptionMobile";
      // Upper-cases the first character; "DescriptionMobile" already starts with a capital, so the
      // name stays the same.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // A single map is shared: the layout receives it now, and the root component fills it during
      // fillTemplateParameters.
      Map<String, Object> templateParameters = (Map<String, Object>) MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new MobileUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("MobileUI");
      // Passing null parameters makes the root component build its own from the action's request
      // values.
      TemplateComponent templateComponent = new DescriptionMobile_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push must come before fillTemplateParameters and hasAccess, because both read "issue"
      // through the builder's current template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // remember the requested page so it can be reopened after authorization
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // On success the stack is restored and the layout, which renders the nested root component,
      // is returned.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
