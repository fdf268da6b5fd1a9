/*
 * Serves the "BuildsBundles" root template as an action. The controller makes a transactional
 * Action per request, and the Action builds and returns a BuildsBundles_RootHtmlTemplateComponent.
 * Unlike the BuildsBundleContent Action, this one does not override getActionParameterNames.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class BuildsBundles_RootHtmlTemplateController extends RootTemplateController {
  public BuildsBundles_RootHtmlTemplateController() {
    super("BuildsBundles");
  }

  /**
   * idParameterValue is ignored, and the Action always gets a null IdParameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    return new BuildsBundles_RootHtmlTemplateController.Action(windowId, BuildsBundles_RootHtmlTemplateController.this, null, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("BuildsBundles", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }


    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {

      String templateName = "BuildsBundles";
      // The name's first letter is upper-cased, so "BuildsBundles" stays "BuildsBundles", which
      // is then used as both template name and ref name.
      templateName = StringUtils.capitalize(templateName);
      builderContext.setCurrentTemplateName(templateName);

      // With this Action as its controller, the component's initTemplateParameters gives an empty
      // map instead of the base class's parameters.
      TemplateComponent templateComponent = new BuildsBundles_RootHtmlTemplateComponent(BuildsBundles_RootHtmlTemplateController.Action.this, templateName, null);
      templateComponent.setRefName(templateName);
      // The component is pushed and popped at once, leaving the context's current component as it
      // was.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
