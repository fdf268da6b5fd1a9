/*
 * Runs a FreeMarker template over notification data and returns the produced text as a string. The
 * data's root map is wrapped in a null-safe hash that uses the template's own object wrapper.
 * Processing happens inside a builder thread context that is opened just before and closed
 * afterwards.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import org.jetbrains.annotations.NotNull;

public class ContextualTemplateRenderer {

  public String render(@NotNull Template template, NotificationTemplateData data) throws TemplateException, IOException {
    StringWriter output = new StringWriter();

      // The context opened here is closed in the finally block, so it is released even when
      // processing throws TemplateException or IOException.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        // Wrap the root map of the template data into a null-safe hash model
        NullSafeRootSimpleHash model = new NullSafeRootSimpleHash(data.getRootMap(), template.getConfiguration().getObjectWrapper());
        template.process(model, output);
      } finally {
        BuilderThreadContext.close();
      }

    return output.toString();
  }
}
