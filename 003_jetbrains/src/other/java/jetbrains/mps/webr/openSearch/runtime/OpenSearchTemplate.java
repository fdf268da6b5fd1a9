/*
 * Base class for text builders that produce OpenSearch output. doGenerateText pushes a placeholder
 * template component built on rootMap with a per-request transaction executor, runs the subclass's
 * renderOpenSearch against the builder context, then pops the component again.
 */
package jetbrains.mps.webr.openSearch.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public abstract class OpenSearchTemplate extends TextBuilder {
  protected void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
      protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
        // The placeholder only supplies context; rendering it as a template is not supported.
        throw new UnsupportedOperationException();
      }

      protected void createExecutor() {
        executor = new PerRequestTransactionExecutor();
      }
    });
    renderOpenSearch(builderContext);
    builderContext.popCurrentTemplateComponent();
  }

  public abstract void renderOpenSearch(TBuilderContext builderContext);
}
