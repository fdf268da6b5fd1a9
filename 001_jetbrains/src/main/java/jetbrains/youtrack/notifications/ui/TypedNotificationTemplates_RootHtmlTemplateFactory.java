/*
 * Creates TypedNotificationTemplates_RootHtmlTemplateComponent instances, either standalone or
 * nested under a parent component with a name and parameter map.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TypedNotificationTemplates_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TypedNotificationTemplates_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TypedNotificationTemplates_RootHtmlTemplateComponent(parent, name, params);
  }
}
