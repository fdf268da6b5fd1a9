/*
 * Supplies Exception root HTML template components to the template runtime, either bare through
 * create() or attached to a parent component under a name with a parameter map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Exception_RootHtmlTemplateFactory implements ITemplateFactory {
  public Exception_RootHtmlTemplateFactory() {}

  public TemplateComponent create() {
    return new Exception_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Exception_RootHtmlTemplateComponent(parent, name, params);
  }
}
