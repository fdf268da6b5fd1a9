/*
 * Renders a notification template by id, using the configuration of the given project or the
 * default one. render turns any failure into its message text, while tryToRender lets the
 * exceptions through. The configuration provider must be set before use.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.Nullable;

public class NotificationTemplateRenderer {
  private ContextualCompressingTemplateRenderer contextualRenderer = new ContextualCompressingTemplateRenderer();
  private NotificationFreemarkerConfigurationProvider configurationProvider;

  public NotificationTemplateRenderer() {
    super();
  }

  public String render(Map data, String templateId) {
    return render(data, templateId, null);
  }

  /**
   * Any exception is swallowed and its message returned as the rendered text, which is null when
   * the exception has no message.
   */
  public String render(Map data, String templateId, Entity project) {
    String processed;
    try {
      processed = tryToRender(data, templateId, project);
    } catch (Exception e) {
      processed = e.getMessage();
    }
    return processed;
  }

  public String tryToRender(Map data, String templateId) throws TemplateException, IOException, IllegalAccessException {
    return tryToRender(data, templateId, null);
  }

  public String tryToRender(Map data, String templateId, @Nullable Entity project) throws TemplateException, IOException, IllegalAccessException {
    // A null or unregistered project falls back to the provider's default configuration.
    Template template = getConfigurationProvider().getConfiguration(project).getTemplate(templateId);
    return contextualRenderer.render(template, data);
  }

  private NotificationFreemarkerConfigurationProvider getConfigurationProvider() {
    return configurationProvider;
  }

  public void setConfigurationProvider(NotificationFreemarkerConfigurationProvider value) {
    this.configurationProvider = value;
  }
}
