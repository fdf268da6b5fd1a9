/*
 * Maps the "ChangePassword" page to an action whose page component is built inside the LoggedOut
 * layout. The action declares "user" and "tokenId" as its parameters, which the page component
 * turns into its template parameters, and it lets requests without a logged-in user through.
 */
package jetbrains.charisma.user.password;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class ChangePassword_RootHtmlTemplateController extends RootTemplateController {

  public ChangePassword_RootHtmlTemplateController() {
    super("ChangePassword");
  }

  /**
   * The idParameterValue argument is not used; each action is created with a null IdParameter, so
   * the page is selected only by its action parameters.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("ChangePassword", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * These two names are the keys that initTemplateParameters of the page component reads from
     * getActionParameters.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"user", "tokenId"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ChangePassword";
      // This upper-cases the first letter and keeps the rest, so "ChangePassword" stays whole. That value
      // is then used as the template name and the ref name below.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);

      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      TemplateComponent templateComponent;
      LayoutComponent layoutComponent;
      // The layout is the outer component and gets the empty parameter map that
      // fillTemplateParameters fills below.
      layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("LoggedOut");
      // Gives the page this action as its controller and null parameters, so its
      // initTemplateParameters takes the branch that reads "user" and "tokenId" from the action.
      templateComponent = new ChangePassword_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // The push and pop must stay paired around fillTemplateParameters, so the page is the
      // current component only while its parameters are filled.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      // Returns the layout, not the page; the page is reached through the layout's nested template
      // component.
      return layoutComponent;
    }

    /**
     * Returning true lets this action run without a logged-in user.
     */
    public boolean allowAnonymous() {
      return true;
    }

  }

}
