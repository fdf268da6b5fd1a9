/*
 * Factory that creates the notification rules template component, either standalone under the
 * default name or under a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationRules_HtmlTemplateFactory implements ITemplateFactory {
  public NotificationRules_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NotificationRules_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NotificationRules_HtmlTemplateComponent(parent, name, params);
  }
}
