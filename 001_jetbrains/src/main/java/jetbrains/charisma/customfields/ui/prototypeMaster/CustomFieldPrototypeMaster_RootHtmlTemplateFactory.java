/*
 * Creates CustomFieldPrototypeMaster_RootHtmlTemplateComponent instances for the template
 * framework, either with no arguments or bound to a parent, a navigation name and a parameter map
 * that are passed straight to the constructor.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomFieldPrototypeMaster_RootHtmlTemplateFactory implements ITemplateFactory {
  public CustomFieldPrototypeMaster_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CustomFieldPrototypeMaster_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String navigation, Map<String, Object> templateParameters) {
    return new CustomFieldPrototypeMaster_RootHtmlTemplateComponent(parent, navigation, templateParameters);
  }
}
