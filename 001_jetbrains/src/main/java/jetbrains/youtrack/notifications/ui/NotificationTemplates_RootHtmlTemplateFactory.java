/*
 * Creates NotificationTemplates root components: create() makes one with no controller or parent,
 * and the three-argument form makes a named child of the given parent using the given parameters.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationTemplates_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new NotificationTemplates_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NotificationTemplates_RootHtmlTemplateComponent(parent, name, params);
  }

}
