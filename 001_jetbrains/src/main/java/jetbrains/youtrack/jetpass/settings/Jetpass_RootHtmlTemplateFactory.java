/*
 * Creates instances of the root settings component for the template framework: the no-argument
 * form gives a standalone "Jetpass" component, the other attaches the given parent, name and
 * parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Jetpass_RootHtmlTemplateFactory implements ITemplateFactory {
  public Jetpass_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Jetpass_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Jetpass_RootHtmlTemplateComponent(parent, name, params);
  }
}
