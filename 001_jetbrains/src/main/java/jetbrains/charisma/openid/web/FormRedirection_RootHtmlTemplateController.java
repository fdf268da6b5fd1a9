/*
 * Serves the "FormRedirection" root page. createAction builds a transactional Action, and that
 * Action's createTemplateComponent makes the matching root component, with the Action as its
 * controller and no parameters.
 */
package jetbrains.charisma.openid.web;

public class FormRedirection_RootHtmlTemplateController extends jetbrains.mps.webr.runtime.templateComponent.RootTemplateController {

  public FormRedirection_RootHtmlTemplateController() {
    super("FormRedirection");
  }

  public jetbrains.mps.webr.runtime.templateComponent.ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter value passed in is ignored, so every action gets a null id parameter.
    final jetbrains.mps.webr.runtime.templateComponent.IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends jetbrains.mps.webr.runtime.templateComponent.TemplateActionController {

    public Action(java.lang.String windowId, jetbrains.mps.webr.runtime.templateComponent.ActionFactory actionFactory, jetbrains.mps.webr.runtime.templateComponent.IdParameter idParameter, boolean transactional) {
      super("FormRedirection", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public jetbrains.mps.webr.runtime.templateComponent.TemplateComponent createTemplateComponent(final webr.framework.textBuilder.TBuilderContext builderContext) {
      String rootTemplateName = "FormRedirection";
      // Upper-cases the first character and keeps the rest, so "FormRedirection" stays
      // "FormRedirection". The same name then becomes the builder's current template name and the
      // component's ref name.
      rootTemplateName = org.apache.commons.lang.StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + org.apache.commons.lang.StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      final jetbrains.mps.webr.runtime.templateComponent.TemplateComponent templateComponent = new jetbrains.charisma.openid.web.FormRedirection_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      // The component is pushed and then popped with nothing rendered in between, leaving the
      // builder's component stack as it was.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }

  }

}
