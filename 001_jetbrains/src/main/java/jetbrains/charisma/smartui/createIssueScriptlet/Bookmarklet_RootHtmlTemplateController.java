/*
 * Root controller for the "Bookmarklet" page. createAction wraps the incoming "p" value in an
 * IdParameter and returns a transactional action. That action builds a layout component and nests
 * the root template component inside it. It fills the root's parameters while the root is pushed
 * as the current component, then returns the layout as the component to render.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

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

import webr.framework.textBuilder.TBuilderContext;

public class Bookmarklet_RootHtmlTemplateController extends RootTemplateController {
  public Bookmarklet_RootHtmlTemplateController() {
    super("Bookmarklet");


  }

  /**
   * The value p is bound under the name "p", matching getActionParameterNames; the true argument
   * makes the action transactional.
   */
  public ActionController createAction(String p, String windowId) {
    IdParameter idParameter = new IdParameter("p", p);
    return new Bookmarklet_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory factory, IdParameter idParameter, boolean transactional) {
      super("Bookmarklet", windowId, factory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"p"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Bookmarklet";

      // Upper-cases the first character; "Bookmarklet" already starts upper-case, so the name
      // stays "Bookmarklet".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // A single empty parameter map is shared by the layout component and the root's
      // fillTemplateParameters call.
      Map<String, Object> parameters = MapSequence.fromMap(new HashMap<String, Object>());


      LayoutComponent layoutComponent = new Bookmarklet_LayoutComponent(this, parameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Bookmarklet");

      TemplateComponent rootTemplateComponent = new Bookmarklet_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);

      layoutComponent.setNestedTemplateComponent(rootTemplateComponent);


      rootTemplateComponent.setRefName(rootTemplateName);
      // The root is pushed as current only while its parameters are filled; the pop afterwards
      // restores whatever component was current before.
      builderContext.pushCurrentTemplateComponent(rootTemplateComponent);
      rootTemplateComponent.fillTemplateParameters(parameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      // The layout is returned, not the root; the root is reached through
      // setNestedTemplateComponent.
      return layoutComponent;
    }
  }
}
