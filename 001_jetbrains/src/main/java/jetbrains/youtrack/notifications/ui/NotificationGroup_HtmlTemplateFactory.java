/*
 * Creates NotificationGroup_HtmlTemplateComponent instances for the template runtime. With no
 * arguments it yields a standalone component named "NotificationGroup"; with a parent, name and
 * parameters it yields a child component with no action controller.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationGroup_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NotificationGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent_param, String name_param, Map<String, Object> params_param) {
    return new NotificationGroup_HtmlTemplateComponent(parent_param, name_param, params_param);
  }
}
