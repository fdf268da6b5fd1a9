/*
 * Controller for the CreateGroup root page. Each call to createAction yields a transactional
 * Action with a null IdParameter. That Action wraps a CreateGroup component in the SmartAdmin
 * layout, fills its parameters and checks access. On a denied request it stores the full requested
 * URL with the security navigator and returns null. Otherwise it returns the layout component.
 */
package jetbrains.charisma.smartadmin.group2;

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

public class CreateGroup_RootHtmlTemplateController extends RootTemplateController {

  public CreateGroup_RootHtmlTemplateController() {
    super("CreateGroup");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // Every action is created as transactional and carries a null IdParameter, whatever id value
    // was passed in.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("CreateGroup", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "CreateGroup";
      // The first character is upper-cased and the rest is kept. That value
      // is used as the template and ref name.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // One parameter map is shared by the layout component and later filled through the root
      // template component.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      TemplateComponent templateComponent;
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component gets this action as its controller and null parameters, so its
      // initTemplateParameters starts from an empty map.
      templateComponent = new CreateGroup_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      // The layout holds the page component as its nested component; the caller receives the
      // layout and reaches the page through it.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component is pushed before parameters are filled and access is checked, so code
      // reading the builder context's current component sees this page.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // The saved URL is the request URL plus "?" and the query string when one exists, so a
        // request with query a=1 is stored ending in "?a=1".
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // only add the query part when the request has one
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        // A null result means no component is produced for this request.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

  }
}
