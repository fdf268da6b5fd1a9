/*
 * Serves the "Exception" page as the root of a request: createAction returns an Action, and its
 * createTemplateComponent wraps Exception_RootHtmlTemplateComponent inside an Error layout and
 * fills the layout's parameters while the page component is current. fillParameters sets the
 * layout's title and a root CSS class chosen by showAsBSoD, and the action permits anonymous
 * requests.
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

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Exception_RootHtmlTemplateController extends RootTemplateController {


  public Exception_RootHtmlTemplateController() {
    super("Exception");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {

    // The id parameter value is ignored; every action has a null id parameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {


    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Exception", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Exception";
      // Upper-cases the first character, so "Exception" stays whole. That value is set
      // as the current template name and is also used as the component's name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");

      // The page component gets the action as its controller and the layout as its parent, with
      // null parameters; initTemplateParameters then starts from an empty map.
      TemplateComponent templateComponent = new Exception_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component is current only while the parameters are filled, so code that reads the
      // current template component during that step sees it; it is popped before returning.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the page component, is returned as the root; the page is nested in it.
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      return true;
    }

    public void fillParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("title", "internal error");


      // Root class is "bsod" when showAsBSoD() is true and "bsod exception" otherwise; the cast
      // requires the current template component to be the page component.
      MapSequence.fromMap(templateParameters).put("rootClass", "bsod" + (((Exception_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showAsBSoD() ? "" : " exception"));
    }
  }
}
