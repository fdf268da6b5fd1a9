/*
 * Produces notification text once and caches it, either from a TextBuilder given a map of named
 * root values or from a TemplateComponent whose template parameters receive those values. Each
 * constructor fills only one of the two sources, and render() uses whichever is non-null, storing
 * the text so later calls skip rendering.
 */
package jetbrains.mps.webr.notifications.runtime;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class NotificationTemplateCallHandler {
  private TextBuilder myTextBuilder;
  private TemplateComponent myTemplateComponent;
  private Map<String,Object> myRootMap;
  /**
   * Holds the first render() result; transient, so it is not serialized.
   */
  private transient String myContent = null;

  public NotificationTemplateCallHandler(final TextBuilder textBuilder, final Map.Entry<String, Object>... rootMap) {
    myTextBuilder = textBuilder;
    myRootMap = new HashMap<String, Object>();
    for (Map.Entry<String, Object> parameter : rootMap) {
      myRootMap.put(parameter.getKey(), parameter.getValue());
    }
  }

  @SuppressWarnings("unchecked")
  public NotificationTemplateCallHandler(TemplateComponent templateComponent, Map.Entry<String, ? extends Object>... rootMap) {
    myTemplateComponent = templateComponent;
    for (Map.Entry<String, ? extends Object> parameter : rootMap) {
      // Entries go straight into the component's own parameter map, so a repeated key keeps its
      // last value.
      myTemplateComponent.getTemplateParameters().put(parameter.getKey(), parameter.getValue());
    }
  }

  public String render()  {
    if (myContent == null) {
      if (myTextBuilder != null) {
        myContent = myTextBuilder.getText(myRootMap);
      } else if (myTemplateComponent != null) {
        TBuilderContext builderContext = new TBuilderContext();
        builderContext.pushCurrentTemplateComponent(myTemplateComponent);
        builderContext.setCurrentLayoutName(null);
        builderContext.setCurrentTemplateName(myTemplateComponent.getTemplateName());
        // The builder thread context is closed in the finally block even when rendering throws.
        BuilderThreadContext.initNonLocalBuilderThreadContext();
        try {
          myTemplateComponent.render(builderContext);
          myContent = builderContext.getText();
        } finally {
          BuilderThreadContext.close();
        }
        builderContext.popCurrentTemplateComponent();
      }
    }
    return myContent;
  }
}
