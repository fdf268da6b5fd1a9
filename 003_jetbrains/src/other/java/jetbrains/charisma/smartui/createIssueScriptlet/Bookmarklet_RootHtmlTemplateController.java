/*
 * Creates actions for the "Bookmarklet" root template: createAction wraps the request's id value
 * as parameter "p" and returns an Action tied to the window id. The Action builds the page as a
 * Bookmarklet layout component with the root template component nested inside it, both given one
 * parameters map, and records the template and layout names on the builder context. Its
 * fillParameters sets the body class to bookmarklet.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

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

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class Bookmarklet_RootHtmlTemplateController extends RootTemplateController {

  public Bookmarklet_RootHtmlTemplateController() {
    super("Bookmarklet");
  }

  @Override
  public ActionController createAction(final String idParameterValue, final String windowId) {
    IdParameter idParameter = new IdParameter("p", idParameterValue);
    return new Bookmarklet_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(final String windowId, final ActionFactory actionFactory, final IdParameter idParameter) {
      super("Bookmarklet", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    /**
     * "p" is the only action parameter name, matching the IdParameter built in createAction.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"p"};
    }

    public TemplateComponent createTemplateComponent(final TBuilderContext builderContext) {

      String rootTemplateName = "Bookmarklet";
      // Upper-cases the first character and keeps the rest, so "Bookmarklet" stays "Bookmarklet".
      // That name is used as the current template name and the root component's ref name, and
      // matches the layout name "Bookmarklet".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // This one map is handed to the layout constructor and then filled by the root component
      // below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new jetbrains.charisma.smartui.createIssueScriptlet.Bookmarklet_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Bookmarklet");

      // The root component gets this action and the layout as its parent, with no parameter map of
      // its own, and the layout is then told to nest it.
      TemplateComponent templateComponent = new Bookmarklet_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      ((LayoutComponent)layoutComponent).setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The root is current only while it fills the parameters, and it is popped right after, so
      // the builder context is left as it was before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      // Returns the layout rather than the root component, which is reached as the layout's nested
      // component.
      return layoutComponent;
    }

    public void fillParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
      MapSequence.fromMap(templateParameters).put("bodyClass", "bookmarklet");
    }
  }
}
