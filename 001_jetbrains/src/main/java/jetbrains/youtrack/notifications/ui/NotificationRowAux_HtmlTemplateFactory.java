/*
 * Creates NotificationRowAux_HtmlTemplateComponent instances: the no-argument form gives a
 * standalone row named "NotificationRowAux", and the other attaches the row to a parent with the
 * given name and parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationRowAux_HtmlTemplateFactory implements ITemplateFactory {
  public NotificationRowAux_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NotificationRowAux_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new NotificationRowAux_HtmlTemplateComponent(parent, name, parameters);
  }

}
