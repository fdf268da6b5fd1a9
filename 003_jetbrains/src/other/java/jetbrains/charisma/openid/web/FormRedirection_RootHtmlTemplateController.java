/*
 * Serves the "FormRedirection" page as a root template controller: every action it creates is an
 * Action that has this controller as its factory and no id parameter. The Action builds the page's
 * root component, ties it to itself as the action controller and registers its name with the
 * builder context.
 */
package jetbrains.charisma.openid.web;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class FormRedirection_RootHtmlTemplateController extends RootTemplateController {
  public FormRedirection_RootHtmlTemplateController() {
    super("FormRedirection");
  }

  /**
   * actionName is not read, so every action name yields the same kind of action; only windowId is
   * passed through.
   */
  public ActionController createAction(String actionName, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("FormRedirection", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "FormRedirection";
      // The first character is upper-cased and the rest is kept, so "FormRedirection" stays whole. That
      // name is used as the current template name, the component name and the ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      TemplateComponent templateComponent = new FormRedirection_RootHtmlTemplateComponent(this, rootTemplateName, null);
      templateComponent.setRefName(rootTemplateName);
      // The push is undone by the pop at once, so the builder's stack of current components has
      // its earlier top again when the component is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      builderContext.popCurrentTemplateComponent();
      return templateComponent;
    }
  }
}
