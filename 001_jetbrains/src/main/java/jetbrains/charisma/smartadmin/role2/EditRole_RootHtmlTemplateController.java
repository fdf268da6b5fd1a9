/*
 * Builds the EditRole admin page inside the SmartAdmin layout and checks access before the page is
 * shown. createAction wraps the incoming id value as the "name" parameter of a transactional
 * Action. When the framework asks that Action for its component, it builds the layout, nests the
 * EditRole root template component in it, fills the shared parameter map and checks access. On
 * denial it records the requested URL and returns null. Otherwise it returns the layout as the
 * root to render.
 */
package jetbrains.charisma.smartadmin.role2;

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

public class EditRole_RootHtmlTemplateController extends RootTemplateController {
  public EditRole_RootHtmlTemplateController() {
    super("EditRole");
  }

  /**
   * Each call builds a new Action bound to this controller as its ActionFactory, with
   * transactional set to true, so no Action instance is reused between windows or requests.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("name", idParameterValue);
    ActionController actionController = new Action(windowId, this, idParameter, true);
    return actionController;
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EditRole", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    /**
     * Names of the request parameters this action accepts: the id parameter "name" set in the
     * constructor, plus "r".
     */
    protected String[] getActionParameterNames() {
      return new String[]{"name", "r"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EditRole";
      // Upper-cases only the first character and keeps the rest; "EditRole" comes out unchanged,
      // while a value like "editRole" would become "EditRole".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // One map instance is given to the layout at construction and is filled later by the
      // template component, so both work from the same parameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      String layoutName = "SmartAdmin";
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      // The layout's ref name is its own template name, while the nested component below uses the
      // root template name as its ref name.
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName(layoutName);
      TemplateComponent templateComponent = new EditRole_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // Links the two ways: the component gets the layout as its parent, and the layout gets the
      // component as the nested content it renders.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed before parameters are filled and access is checked, so both steps
      // see it as the current template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
        // Rebuilds the full requested address as the URL, then "?", then the query string, and
        // hands it to the security navigator before null signals that no page is produced.
        securityNavigator.saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Only on the allowed path is the component popped again. The layout, not the EditRole
      // component, is returned, so rendering starts from the layout.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
