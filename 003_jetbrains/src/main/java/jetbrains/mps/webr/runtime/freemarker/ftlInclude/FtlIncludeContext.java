/*
 * An immutable pair of the template component and builder context that one FTL include runs under.
 * FtlIncludeUtil creates it, and IncludeHtmlTemplateMethod reads it back through
 * FtlIncludeThreadLocal to attach child components.
 */
package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

final class FtlIncludeContext {
    private final TemplateComponent myTemplateComponent;
    private final TBuilderContext myBuilderContext;

    FtlIncludeContext(final TemplateComponent templateComponent, final TBuilderContext builderContext) {
        myTemplateComponent = templateComponent;
        myBuilderContext = builderContext;
    }

    TemplateComponent getTemplateComponent() {
        return myTemplateComponent;
    }

    TBuilderContext getBuilderContext() {
        return myBuilderContext;
    }
}
