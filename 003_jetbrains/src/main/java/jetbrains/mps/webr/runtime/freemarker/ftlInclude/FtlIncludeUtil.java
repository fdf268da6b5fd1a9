/*
 * Renders an FTL template into a text builder context instead of an HTTP response. includeFtlFile
 * writes through an FtlWriter over the builder context and, while the template runs, publishes the
 * current component and context in FtlIncludeThreadLocal. Its includeHtmlTemplate function reads
 * that context back to attach child components. IO and template failures are rethrown unchecked.
 */
package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class FtlIncludeUtil {
    /**
     * One map serves all includes and threads, so a key added by putInRootMap is visible to every
     * later include.
     */
    private static final Map<String, Object> ROOT_MAP = createRootMap();

    private FtlIncludeUtil() {
    }

    private static Map<String, Object> createRootMap() {
        final Map<String, Object> rootMap = new HashMap<String, Object>();

        rootMap.put("includeHtmlTemplate", new IncludeHtmlTemplateMethod());

        return rootMap;
    }

    public static void includeFtlFile(final TBuilderContext builderContext, String filePath) {
        try {
            final Writer writer = new FtlWriter(builderContext);
            try {
                final Template template = BaseApplication.getCentralManager().getFreemarkerConfiguration().getTemplate(filePath);
                final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                final FtlIncludeThreadLocal ftlIncludeThreadLocal = FtlIncludeThreadLocal.getInstance();
                final FtlIncludeContext ftlIncludeContext = new FtlIncludeContext(currentTemplateComponent, builderContext);
                // Saving the outer value lets includes nest on one thread: with A active, an inner
                // include sets B, runs, and then puts A back, while the outermost include finds
                // null and clears the slot.
                final FtlIncludeContext previousContext = ftlIncludeThreadLocal.get();
                // The context must be set before process runs, because includeHtmlTemplate reads
                // it during processing.
                ftlIncludeThreadLocal.set(ftlIncludeContext);
                try {
                    template.process(ROOT_MAP, writer);
                }
                finally {
                    // Restored even on failure, so an enclosing include keeps its context and a
                    // reused thread never sees the context of an earlier include.
                    if (previousContext == null) {
                        ftlIncludeThreadLocal.remove();
                    } else {
                        ftlIncludeThreadLocal.set(previousContext);
                    }
                }
            }
            finally {
                // The writer is closed after the thread-local is restored, even when loading or
                // processing fails.
                writer.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        catch (TemplateException e) {
            throw new RuntimeException(e);
        }
    }

    public static void putInRootMap(String key, String value) {
      // A key equal to includeHtmlTemplate would replace that function for every later include.
      ROOT_MAP.put(key, value);
    }
}
