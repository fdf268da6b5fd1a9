/*
 * Serves the access-denied page. createAction ignores the id parameter value and makes a
 * transactional Action with a null id parameter, and that Action builds the component tree for
 * each render. The tree is an Error layout whose nested component is the AccessDenied body, and
 * the page is open to anonymous users.
 */
package jetbrains.charisma.errors;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import org.apache.commons.lang.StringUtils;

public class AccessDenied_RootHtmlTemplateController extends RootTemplateController {
  public AccessDenied_RootHtmlTemplateController() {
    super("AccessDenied");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("AccessDenied", windowId, actionFactory, transactional);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {
      String rootTemplateName = "AccessDenied";
      // capitalize leaves "AccessDenied" unchanged, since its first letter is already upper case.
      rootTemplateName = StringUtils.capitalize(rootTemplateName);
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      // The body gets null parameters, this action and the layout as parent. The map created above
      // goes to the layout and reaches the body only through fillTemplateParameters.
      TemplateComponent templateComponent = new AccessDenied_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The body is pushed as the current template component only while it fills the shared map,
      // then popped, so the builder's current component is left as it was. The layout is returned,
      // not the body.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      return true;
    }
  }
}
