/*
 * Creates Enums_RootHtmlTemplateComponent instances for the template framework: the no-argument
 * form gives a parentless component named "Enums", the other attaches one to the given parent with
 * the given name and parameters.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Enums_RootHtmlTemplateFactory implements ITemplateFactory {

  public Enums_RootHtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new Enums_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new Enums_RootHtmlTemplateComponent(parent, name, templateParameters);
  }
}
