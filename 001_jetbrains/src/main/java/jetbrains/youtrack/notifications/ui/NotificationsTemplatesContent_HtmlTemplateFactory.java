/*
 * Creates NotificationsTemplatesContent components: with no arguments, one with the default name
 * and no parent; otherwise one under the given parent, with the given name and parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationsTemplatesContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NotificationsTemplatesContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String componentName, Map<String, Object> parameters) {
    return new NotificationsTemplatesContent_HtmlTemplateComponent(parent, componentName, parameters);
  }
}
