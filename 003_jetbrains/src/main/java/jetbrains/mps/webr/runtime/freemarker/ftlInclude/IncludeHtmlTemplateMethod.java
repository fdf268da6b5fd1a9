/*
 * Template function includeHtmlTemplate builds a named child component under the component of the
 * include on this thread. It returns an empty string, so the call adds no text of its own at the
 * call site.
 */
package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

import freemarker.template.TemplateMethodModel;

import java.util.HashMap;
import java.util.List;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

final class IncludeHtmlTemplateMethod implements TemplateMethodModel {
    @Override
    public Object exec(List list) {
        final String templateName = (String) list.get(0);

        final FtlIncludeThreadLocal ftlIncludeThreadLocal = FtlIncludeThreadLocal.getInstance();
        // This only works while includeFtlFile is processing on this thread; otherwise the context
        // is null and the next line throws NullPointerException.
        final FtlIncludeContext ftlIncludeContext = ftlIncludeThreadLocal.get();

        final TBuilderContext builderContext = ftlIncludeContext.getBuilderContext();
        final TemplateComponent parentTemplateComponent = ftlIncludeContext.getTemplateComponent();

        // The template name serves as the component name, the ref name and the child key all at
        // once.
        final TemplateComponent childTemplateComponent = TemplateComponent.create(templateName, parentTemplateComponent, templateName, new HashMap<String, Object>());
        childTemplateComponent.setRefName(templateName);
        parentTemplateComponent.addChildTemplateComponent(templateName, childTemplateComponent);

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        return "";
    }
}
