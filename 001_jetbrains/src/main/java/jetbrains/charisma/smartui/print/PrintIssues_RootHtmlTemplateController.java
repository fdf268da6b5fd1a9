/*
 * Serves the PrintIssues page. createAction wraps the incoming id value as a "folderId" parameter
 * and hands it to an Action, whose createTemplateComponent builds a Print layout around the
 * PrintIssues root template component. The builder context keeps the current template and layout
 * names and a stack of template components. A component is pushed onto that stack before its
 * parameters are filled and its access is checked.
 */
package jetbrains.charisma.smartui.print;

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

public class PrintIssues_RootHtmlTemplateController extends RootTemplateController {
  public PrintIssues_RootHtmlTemplateController() {
    super("PrintIssues");
  }

  /**
   * The id value becomes the "folderId" parameter, and the final true makes the action
   * transactional.
   */
  public ActionController createAction(final String idParameterValue, final String windowId) {
    final IdParameter idParameter = new IdParameter("folderId", idParameterValue);
    return new PrintIssues_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter, boolean transactional) {
      super("PrintIssues", windowId, actionFactory, transactional);

      setIdParameter(idParameter);
    }

    /**
     * These request parameters are collected for this action: the folder id and the query "q",
     * which are the two names PrintIssueList_DispatchAction sends in its redirect.
     */
    protected String[] getActionParameterNames() {
      return new String[] {"folderId", "q"};
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      LayoutComponent layoutComponent;
      String rootTemplateName = "PrintIssues";
      // Only the first character is upper-cased, so "PrintIssues" stays "PrintIssues", while a
      // name such as "printIssues" would become "PrintIssues".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map is passed to the layout here and filled later by the template component.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      layoutComponent = new Print_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Print");

      TemplateComponent templateComponent = new PrintIssues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The link runs both ways: the template gets the layout as its parent, and the layout gets
      // the template as its nested body.
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // The component must be on the context stack while its parameters are filled and its access
      // is checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      // When access is denied, the request URL plus "?" and the query string is saved with the
      // securityNavigator bean. Null is then returned in place of a page, before the pop below.
      if (!(templateComponent.hasAccess(builderContext))) {
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append("?").append(BaseApplication.getRequest().getQueryString()).toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    /**
     * Returning true marks this page's output as streamed.
     */
    public boolean isStreamedOutput() {
      return true;
    }
  }
}
