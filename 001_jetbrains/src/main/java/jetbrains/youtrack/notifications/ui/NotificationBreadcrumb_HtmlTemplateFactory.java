/*
 * Creates NotificationBreadcrumb components, standalone or under a given parent, name and
 * parameter map; the auxiliary template page builds the same type directly rather than through
 * this factory.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationBreadcrumb_HtmlTemplateFactory implements ITemplateFactory {

  public NotificationBreadcrumb_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NotificationBreadcrumb_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new NotificationBreadcrumb_HtmlTemplateComponent(parent, name, params);
  }
}
