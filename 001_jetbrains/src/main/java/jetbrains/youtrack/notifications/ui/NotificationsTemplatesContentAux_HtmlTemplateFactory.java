/*
 * Factory that lets the template runtime create NotificationsTemplatesContentAux components,
 * either standalone or under a parent with a name and parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationsTemplatesContentAux_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NotificationsTemplatesContentAux_HtmlTemplateComponent();
  }
  /**
   * Forwards parent, name and params unchanged, and the controller stays null.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NotificationsTemplatesContentAux_HtmlTemplateComponent(parent, name, params);
  }
}
