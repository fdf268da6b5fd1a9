/*
 * Serves the root page "SecretRefactoringPage": the controller hands each request to a
 * transactional Action, whose createTemplateComponent builds the page component, nests it in a
 * SmartUI layout and returns the layout. The builder context records the current template and
 * layout names and holds the page component on its stack while parameters are filled. A page that
 * denies access yields null after the requested URL is stored for the security navigator.
 */
package jetbrains.charisma.refactoring;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class SecretRefactoringPage_RootHtmlTemplateController extends RootTemplateController {
  public SecretRefactoringPage_RootHtmlTemplateController() {
    super("SecretRefactoringPage");
  }

  /**
   * The id parameter passed on is null whatever idParameterValue holds; the final true makes the
   * action transactional.
   */
  public ActionController createAction(final String idParameterValue, final String windowId) {
    final IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter, final boolean transactional) {
      super("SecretRefactoringPage", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "SecretRefactoringPage";
      // Upper-cases the first letter only, so "SecretRefactoringPage" stays
      // "SecretRefactoringPage" because 'S' is already upper case.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same empty map is shared by the layout and the page, so parameters the page fills are
      // visible to the layout.
      Map<String, Object> additionalRootMap = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, additionalRootMap);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new SecretRefactoringPage_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout must hold the page before the page is pushed and filled, since the layout, not
      // the page, is what gets returned.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Pushed so fillTemplateParameters and hasAccess run with this page as the current template
      // component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(additionalRootMap, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }
      // Popped only on the access-granted path, after parameters are filled.
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
