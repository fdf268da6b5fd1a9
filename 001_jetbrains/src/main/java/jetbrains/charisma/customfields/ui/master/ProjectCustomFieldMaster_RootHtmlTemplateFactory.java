/*
 * Creates ProjectCustomFieldMaster_RootHtmlTemplateComponent instances for the template runtime.
 * The no-argument form gives a standalone component, and the three-argument form attaches it to a
 * parent under a field name with the given parameters.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectCustomFieldMaster_RootHtmlTemplateFactory implements ITemplateFactory {
  public ProjectCustomFieldMaster_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectCustomFieldMaster_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String fieldName, Map<String, Object> templateParameters) {
    return new ProjectCustomFieldMaster_RootHtmlTemplateComponent(parent, fieldName, templateParameters);
  }
}
