/*
 * Serves the "JavaPluginFrameInstall" page as a root template whose only page parameter is a fixed
 * title. The controller hands out one Action for any requested method. That Action builds a
 * "JavaPluginLayout" layout component, nests the page's own template component inside it and fills
 * the page parameters while the page component is current on the builder context. It then returns
 * the layout, so the layout renders outermost with the page inside it.
 */
package jetbrains.charisma.smartui.screenshot;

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

public class JavaPluginFrameInstall_RootHtmlTemplateController extends RootTemplateController {
  public JavaPluginFrameInstall_RootHtmlTemplateController() {
    super("JavaPluginFrameInstall");
  }
  /**
   * refName is not used, and idParameter is always null, so every action built here carries no id
   * parameter.
   */
  public ActionController createAction(String refName, String methodName) {
    IdParameter idParameter = null;

    return new Action(methodName, this, idParameter);
  }
  private static class Action extends TemplateActionController {
    public Action(String methodName, ActionFactory actionFactory, IdParameter idParameter) {
      super("JavaPluginFrameInstall", methodName, actionFactory);
      setIdParameter(idParameter);
    }
    public void fillParameters(Map<String, Object> rootMap, TBuilderContext builderContext) {
      MapSequence.fromMap(rootMap).put("title", "Java plugin installing");
    }
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = "JavaPluginFrameInstall";
      // Upper-cases only the first character and keeps the rest. The literal already starts in
      // upper case, so "JavaPluginFrameInstall" comes out unchanged.
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);

      builderContext.setCurrentTemplateName(templateName);

      Map<String, Object> rootMap = MapSequence.fromMap(new HashMap<String, Object>());


      // The layout gets the shared rootMap first, and the template component is created afterwards
      // with the layout as its constructor argument. setNestedTemplateComponent then links the two
      // in the other direction.
      LayoutComponent layoutComponent = new JavaPluginLayout_LayoutComponent(this, rootMap);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("JavaPluginLayout");

      TemplateComponent templateComponent = new JavaPluginFrameInstall_RootHtmlTemplateComponent(this, layoutComponent, templateName, null);

      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(templateName);

      // The push and pop bracket fillTemplateParameters so the page component is the current one
      // while it fills rootMap. The pop puts back whatever was current before.
      builderContext.pushCurrentTemplateComponent(templateComponent);


      templateComponent.fillTemplateParameters(rootMap, builderContext);

      builderContext.popCurrentTemplateComponent();


      // The layout is returned instead of the page component because the page is reached through
      // the layout's nested component.
      return layoutComponent;
    }
  }
}
