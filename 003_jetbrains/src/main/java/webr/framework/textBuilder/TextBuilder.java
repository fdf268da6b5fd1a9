/*
 * Base for generators that write text into a TBuilderContext: subclasses implement doGenerateText,
 * and getText runs it and returns the context's root text.
 */
package webr.framework.textBuilder;

import java.util.Map;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;

public abstract class TextBuilder {

  protected TextBuilder() {
  }

  protected abstract void doGenerateText(Map<String, Object> rootElements, TBuilderContext context);

  /**
   * Uses a fresh context and sets up the non-local BuilderThreadContext around generation, closing
   * it in finally even when generation throws.
   */
  public final String getText(Map<String, Object> rootElements) {
    TBuilderContext builderContext = new TBuilderContext();
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      return getText(rootElements, builderContext);
    } finally {
      BuilderThreadContext.close();
    }
  }

  public final String getText(Map<String, Object> rootElements, TBuilderContext builderContext) {
    generateText(rootElements, builderContext);
    return builderContext.getText();
  }

  final void generateText(Map<String, Object> rootElements, TBuilderContext builderContext) {
    doGenerateText(rootElements, builderContext);
  }

}
