/*
 * The root controller for the "Enums" page. createAction builds a transactional action with a null
 * id parameter. That action creates the root template component, naming it after the template with
 * its first letter upper-cased. The action registers that name with the builder context, and
 * pushes and pops the component around setting its reference name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Enums_RootHtmlTemplateController extends RootTemplateController {
  public Enums_RootHtmlTemplateController() {
    super("Enums");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    // The action is always created as transactional, with a null id parameter whatever
    // idParameterValue holds.
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("Enums", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Enums";
      {
        // Upper-cases only the first character: "Enums" stays "Enums", and "enums" would become
        // "Enums".
        rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
        builderContext.setCurrentTemplateName(rootTemplateName);
        // The action is the parent, the template name is the field, and no options are passed.
        TemplateComponent templateComponent = new Enums_RootHtmlTemplateComponent(this, rootTemplateName, null);
        templateComponent.setRefName(rootTemplateName);
        // The component is pushed and popped at once, so the builder context's component stack
        // ends as it started.
        builderContext.pushCurrentTemplateComponent(templateComponent);
        builderContext.popCurrentTemplateComponent();
        return templateComponent;
      }
    }
  }
}
