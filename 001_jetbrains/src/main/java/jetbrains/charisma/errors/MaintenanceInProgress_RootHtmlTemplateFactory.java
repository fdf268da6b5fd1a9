/*
 * Creates MaintenanceInProgress root HTML template components for the template runtime. It can
 * create one with no arguments, or one bound to a parent component, a name and a parameter map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MaintenanceInProgress_RootHtmlTemplateFactory implements ITemplateFactory {
  public MaintenanceInProgress_RootHtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new MaintenanceInProgress_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MaintenanceInProgress_RootHtmlTemplateComponent(parent, name, params);
  }
}
