/*
 * Renders OpenSearch output by pushing a placeholder template component that carries rootMap onto
 * the builder context, letting the subclass write through renderOpenSearch, and then popping the
 * component. The placeholder cannot render itself: calling renderTemplate throws
 * UnsupportedOperationException.
 */
package jetbrains.mps.webr.openSearch.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public abstract class OpenSearchTemplate extends TextBuilder {
  protected void doGenerateText(final Map<String, Object> rootMap, TBuilderContext builderCtx) {
    builderCtx.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> tmpltPrmtrs, TBuilderContext builderCtx) {
        throw new UnsupportedOperationException();
      }
    });
    this.renderOpenSearch(builderCtx);
    builderCtx.popCurrentTemplateComponent();
  }

  public abstract void renderOpenSearch(TBuilderContext builderCtx);
}
