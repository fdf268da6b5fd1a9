/*
 * Creates the auxiliary notification template root component, either standalone under its default
 * name without a parameter map, or under a given parent with a given name and parameter map.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AuxiliaryNotificationTemplate_RootHtmlTemplateFactory implements ITemplateFactory {

  public AuxiliaryNotificationTemplate_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AuxiliaryNotificationTemplate_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new AuxiliaryNotificationTemplate_RootHtmlTemplateComponent(parent, name, params);
  }
}
