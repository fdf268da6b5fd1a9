/*
 * Creates DatabaseExport_RootHtmlTemplateComponent instances, either with default settings or
 * attached to a parent component under a given ref name and parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DatabaseExport_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DatabaseExport_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new DatabaseExport_RootHtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
