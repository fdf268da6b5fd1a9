/*
 * Creates Statistics components for the template framework: the no-argument form builds a
 * standalone root named Statistics, and the other attaches a new component to the given parent
 * with the given name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Statistics_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    final TemplateComponent templateComponent = new Statistics_RootHtmlTemplateComponent();
    return templateComponent;
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent templateComponent = new Statistics_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
    return templateComponent;
  }
}
