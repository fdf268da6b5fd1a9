/*
 * Builds the page for the JavaPluginFrameInstall root template by wrapping it in the
 * JavaPluginLayout layout. The controller's createAction returns an inner Action whose
 * createTemplateComponent links layout and root to each other, fills the root's parameters, and
 * returns the layout as the top of the tree.
 */
package jetbrains.charisma.smartui.screenshot;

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

public class JavaPluginFrameInstall_RootHtmlTemplateController extends RootTemplateController {
  public JavaPluginFrameInstall_RootHtmlTemplateController() {
    super("JavaPluginFrameInstall");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter value is not read here, so every action gets a null id parameter and is
    // created non-transactional.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter, false);
  }


  private static class Action extends TemplateActionController {
    public Action(String windowElementId, ActionFactory actionFactory, IdParameter idParameter, boolean isTransactional) {
      super("JavaPluginFrameInstall", windowElementId, actionFactory, isTransactional);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "JavaPluginFrameInstall";
      // Upper-cases the first character and keeps the rest, so "JavaPluginFrameInstall" stays
      // "JavaPluginFrameInstall".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout and the root share this one map, so values the root fills in later are the ones
      // the layout sees.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layout = new JavaPluginLayout_LayoutComponent(this, templateParameters);
      layout.setRefName(layout.getTemplateName());
      builderContext.setCurrentLayoutName("JavaPluginLayout");

      TemplateComponent root = new JavaPluginFrameInstall_RootHtmlTemplateComponent(this, layout, rootTemplateName, null);
      // Links the two both ways before filling starts, so the root is already nested when its
      // parameters are filled.
      layout.setNestedTemplateComponent(root);
      root.setRefName(rootTemplateName);

      // The root is pushed as the current component only while it fills the shared map, then
      // popped so the context is restored.
      builderContext.pushCurrentTemplateComponent(root);
      root.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      // The layout, not the root, is returned, since it holds the root as its nested component.
      return layout;
    }
  }
}
