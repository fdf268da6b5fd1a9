package jetbrains.mps.webr.openSearch.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public abstract class OpenSearchTemplate extends TextBuilder {
  protected void doGenerateText(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // TODO: Make template components in all common cases be unaware of their context.
   //  TODO: All common components (i.e. applications, templates...) should be auto-contexted
    // TODO: and perform only location transformation (	D.baseLoc().child()...)
    // TODO: All other arguments should be placed to curent template componet by default and be outfilled by
    // TODO: implisit meas.
    builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {
                                                    // This component only carries rootMap as the current
                                                    // parameters for nested rendering. It is never
                                                    // rendered itself.
                                                    protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
                                                      throw new UnsupportedOperationException();
                                                    }
                                                  }
    );
    renderOpenSearch(builderContext);
    // Removes the component pushed above, so the context stack is as it was before whenever
    // rendering returns normally.
    builderContext.popCurrentTemplateComponent();
  }

  public abstract void renderOpenSearch(TBuilderContext TBContext);
}
