/*
 * Creates AccessDenied body components: the no-argument form uses the default template name, and
 * the other attaches a parent, name and parameters with no action controller.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AccessDenied_RootHtmlTemplateFactory implements ITemplateFactory {
  public AccessDenied_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AccessDenied_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AccessDenied_RootHtmlTemplateComponent(parent, name, params);
  }
}
