/*
 * Renders a FreeMarker template into a string, with the data map wrapped so that the template can
 * look up values at its root. A builder thread context stays open for the duration of processing.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateException;
import freemarker.template.utility.StandardCompress;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import org.jetbrains.annotations.NotNull;

public class ContextualCompressingTemplateRenderer {
  private static final StandardCompress COMPRESSOR = new StandardCompress();
  private static Map<String, TemplateBooleanModel> SINGLE_LINE_ARGS = MapSequence.fromMap(new HashMap<String, TemplateBooleanModel>());
  static {
    MapSequence.fromMap(SINGLE_LINE_ARGS).put("single_line", TemplateBooleanModel.TRUE);
  }

  public ContextualCompressingTemplateRenderer() {
  }

  public String render(@NotNull Template template, Map data) throws TemplateException, IOException {
    if (template == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "template", "jetbrains/youtrack/notifications/controller/ContextualCompressingTemplateRenderer", "render"));
    }
    StringWriter output = new StringWriter();
    // The context is opened before processing and closed in the finally block, so it is released
    // even when template.process throws.
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      // The template's own configuration supplies the object wrapper, so entities are wrapped the
      // same way as in that configuration.
      NullSafeRootSimpleHash model = new NullSafeRootSimpleHash(data, template.getConfiguration().getObjectWrapper());
      template.process(model, output);
    } finally {
      BuilderThreadContext.close();
    }
    // Output is returned only when processing finishes. Template and I/O errors propagate to the
    // caller.
    return output.toString();
  }
}
