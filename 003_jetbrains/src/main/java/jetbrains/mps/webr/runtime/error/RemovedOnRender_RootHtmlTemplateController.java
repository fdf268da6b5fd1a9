/*
 * Serves the RemovedOnRender page by creating a non-transactional action that accepts a single
 * returnAddress request parameter. That action builds the root template component, which renders
 * the page.
 */
package jetbrains.mps.webr.runtime.error;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class RemovedOnRender_RootHtmlTemplateController extends RootTemplateController {

  public RemovedOnRender_RootHtmlTemplateController() {
    super("RemovedOnRender");
  }


  /**
   * The id parameter value is ignored: the action always gets a null IdParameter, and true ==
   * false passes false as the transactional flag.
   */
  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true == false);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("RemovedOnRender", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // The template component looks up this name in getActionParameters() to build its
      // returnAddress template parameter.
      return new String[]{"returnAddress"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "RemovedOnRender";
      // capitalize the first letter of the template name
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // Parameters are passed as null here; the component's initTemplateParameters derives them
      // from this action instead.
      TemplateComponent templateComponent = new RemovedOnRender_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed and at once popped, leaving the builder's current-component stack
      // as it was before this call.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
