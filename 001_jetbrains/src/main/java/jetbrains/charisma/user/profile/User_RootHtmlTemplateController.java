/*
 * Serves the "User" page. createAction wraps the incoming id value as the "userLogin" parameter
 * and returns a transactional Action. The Action pairs a User layout with the root User template
 * component and fills its parameters. It then checks access: if access is denied, it saves the
 * requested URL and returns null; otherwise it returns the layout.
 */
package jetbrains.charisma.user.profile;

import org.apache.commons.lang.StringUtils;
import java.util.HashMap;
import java.util.Map;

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

public class User_RootHtmlTemplateController extends RootTemplateController {
  public User_RootHtmlTemplateController() {
    super("User");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value from the request becomes the "userLogin" parameter of the action.
    IdParameter idParameter = new IdParameter("userLogin", idParameterValue);
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("User", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Names the action accepts as parameters; "tabId" and "highlight" are the same keys the tabs
      // component reads from its template parameters.
      return new String[]{"user", "userLogin", "tabId", "highlight"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "User";
      // Upper-cases the first character and keeps the rest, so "user" would become "User"; "User"
      // stays unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = (Map<String, Object>) MapSequence.fromMap((new HashMap<String, Object>()));
      LayoutComponent layoutComponent = new User_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("User");
      TemplateComponent templateComponent = new User_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed before fillTemplateParameters and hasAccess so that both run with the root
      // component as the current one.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!templateComponent.hasAccess(builderContext)) {
        // Remember the requested URL, with its query string if there is one
        StringBuffer requestedUrl = BaseApplication.getRequest().getRequestURL();
        String queryString = BaseApplication.getRequest().getQueryString();
        // getQueryString is null when the request has none; in that case only the bare URL is
        // saved.
        if (queryString != null) {
          requestedUrl.append("?").append(queryString);
        }
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(requestedUrl.toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }
  }
}
