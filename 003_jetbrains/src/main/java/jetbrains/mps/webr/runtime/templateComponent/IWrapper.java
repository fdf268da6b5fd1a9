/*
 * Decides whether a component renders unwrapped, and renders wrapping markup for a given element
 * id.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public interface IWrapper {
  boolean shouldRenderUnWrapped(TBuilderContext builderContext);

  void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext, String elementId);
}
