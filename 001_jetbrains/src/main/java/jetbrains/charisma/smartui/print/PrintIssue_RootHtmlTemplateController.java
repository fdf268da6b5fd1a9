/*
 * Serves the PrintIssue page: createAction builds an Action, and the Action's
 * createTemplateComponent assembles the component tree by nesting a
 * PrintIssue_RootHtmlTemplateComponent inside a Print layout component. The root component is
 * pushed on the builder context while it fills its parameters and is checked for access. Only when
 * access is granted is it popped and the layout returned as the thing to render. When access is
 * denied, the requested URL is handed to the security navigator and null is returned instead.
 */
package jetbrains.charisma.smartui.print;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

public class PrintIssue_RootHtmlTemplateController extends RootTemplateController {

  public PrintIssue_RootHtmlTemplateController() {
    super("PrintIssue");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // No id parameter is parsed, so idParameterValue is ignored and the action is always created
    // without one.
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("PrintIssue", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // The issue parameter is the only action parameter declared for this page.
      return new String[]{"issue"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "PrintIssue";
      // Upper-cases the first character and keeps the rest. For the literal PrintIssue the name
      // comes out unchanged, and StringUtils.substring also copes with an empty name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");
      TemplateComponent templateComponent = new PrintIssue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
