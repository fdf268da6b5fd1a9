/*
 * Serves the "BuildsBundleContent" root template as an action. The controller makes a
 * transactional Action for each request, and that Action builds the matching root template
 * component and returns it. The Action declares three parameter names: bundle, project and
 * onMerge.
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

public class BuildsBundleContent_RootHtmlTemplateController extends RootTemplateController {
  public BuildsBundleContent_RootHtmlTemplateController() {
    super("BuildsBundleContent");
  }

  /**
   * idParameterValue is not used here. Every Action is made with a null IdParameter and runs as
   * transactional.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    return new BuildsBundleContent_RootHtmlTemplateController.Action(windowId, BuildsBundleContent_RootHtmlTemplateController.this, null, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("BuildsBundleContent", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // These are the names of the action parameters this template accepts.
      return new String[]{"bundle", "project", "onMerge"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {

      String templateName = "BuildsBundleContent";
      // The first letter of the name is upper-cased and the rest kept, and the result is used as
      // both template name and ref name.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      builderContext.setCurrentTemplateName(templateName);

      // The component is tied to this Action as its controller and gets no root map.
      TemplateComponent templateComponent = new BuildsBundleContent_RootHtmlTemplateComponent(BuildsBundleContent_RootHtmlTemplateController.Action.this, templateName, null);
      templateComponent.setRefName(templateName);
      // The component is pushed and popped at once, so the context's current component is the same
      // after this method as it was before.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
