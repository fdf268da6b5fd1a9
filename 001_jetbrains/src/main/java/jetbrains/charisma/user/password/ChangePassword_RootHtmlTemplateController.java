/*
 * Serves the ChangePassword page, the target of the link in the password-restore letter. The
 * controller makes a transactional action whose parameters are named "user" and "tokenId" and
 * which runs without a logged-in user. On request the action builds a two-level tree: the
 * LoggedOut layout outside and the ChangePassword root component nested inside it. Both levels
 * share one parameter map. The layout, not the page component, is returned as the top of the tree.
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

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The action is built with a null IdParameter, and the final argument true makes it
    // transactional.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("ChangePassword", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These names match the two query parameters the restore letter puts into its ChangePassword
      // link, so the link's values arrive here under these names.
      return new String[]{"user", "tokenId"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "ChangePassword";
      // Upper-cases only the first character and keeps the rest, e.g. "changePassword" would
      // become "ChangePassword"; the literal here already starts upper case, so it is unchanged.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout keeps this same map, and the page component fills it at the
      // fillTemplateParameters step, so values the page adds are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("LoggedOut");
      TemplateComponent templateComponent = new ChangePassword_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page is the current template only while it fills parameters, and is popped straight
      // after so the builder stack is left as it was found.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      // Lets a request with no logged-in user run this action, matching the LoggedOut layout used
      // above.
      return true;
    }
  }

}
