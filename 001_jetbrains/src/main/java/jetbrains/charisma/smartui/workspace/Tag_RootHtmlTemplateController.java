/*
 * Handles requests for the "Tag" page. createAction wraps the request id in an IdParameter and
 * returns a transactional Action. When the page is built, the Action creates a SmartUI layout and
 * a Tag_RootHtmlTemplateComponent nested inside it, fills one parameter map through the component,
 * checks access, and returns the layout. The current template component must be pushed on the
 * builder context before the fill and the access check, and popped before the layout is returned.
 */
package jetbrains.charisma.smartui.workspace;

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

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Entry point for the Tag page. A request carries the id, p and q action parameters.
 */
public class Tag_RootHtmlTemplateController extends RootTemplateController {
  public Tag_RootHtmlTemplateController() {
    super("Tag");
  }
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value arrives as a plain string and is bound to the name "id", the first of the
    // action parameter names.
    IdParameter idParameter = new IdParameter("id", idParameterValue);
    // The action runs inside a transaction.
    return new Tag_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }
  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Tag", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }
    protected String[] getActionParameterNames() {
      // These names must match the keys read in
      // Tag_RootHtmlTemplateComponent.initTemplateParameters.
      return new String[]{"id", "p", "q"};
    }
    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "Tag";
      // Upper-cases the first letter and keeps the rest: "tag" would become "Tag", so here the
      // name stays "Tag".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The SmartUI layout wraps the tag component, and the layout is what this method returns.
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(Action.this, templateParameters);
      // The layout is referred to by its own template name, just as the component is referred to
      // by rootTemplateName.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // The component gets a null parameter map here. Its values are written later by
      // fillTemplateParameters into templateParameters, the same map object already given to the
      // layout.
      TemplateComponent templateComponent = new Tag_RootHtmlTemplateComponent(Action.this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so that fillTemplateParameters and hasAccess, which read the current component, see
      // this one.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // On denied access, the full request URL with its query string is saved through
      // securityNavigator and null is returned instead of a component.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Popped only after both the fill and the access check have run against this component.
      builderContext.popCurrentTemplateComponent();
      // The caller gets the layout, not the Tag component, which is set as the layout's nested
      // component.
      return layoutComponent;
    }
  }
}
