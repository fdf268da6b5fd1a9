/*
 * Supplies NotFound root HTML template components, bare via create() or attached to a parent
 * component with a name and parameter map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotFound_RootHtmlTemplateFactory implements ITemplateFactory {
  public NotFound_RootHtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new NotFound_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NotFound_RootHtmlTemplateComponent(parent, name, params);
  }
}
