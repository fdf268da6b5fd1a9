/*
 * Factory that creates NotificationSettings components: with no arguments it uses the default
 * template name, otherwise it attaches the new component to the given parent with the given name
 * and parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationSettings_HtmlTemplateFactory implements ITemplateFactory{
  public TemplateComponent create() {
    return new NotificationSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NotificationSettings_HtmlTemplateComponent(parent, name, params);
  }
}
