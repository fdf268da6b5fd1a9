/*
 * Creates BadRequest body components, either with the default template name or under a given
 * parent, name and parameters, never with an action controller.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadRequest_RootHtmlTemplateFactory implements ITemplateFactory {
  public BadRequest_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BadRequest_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadRequest_RootHtmlTemplateComponent(parent, name, params);
  }
}
