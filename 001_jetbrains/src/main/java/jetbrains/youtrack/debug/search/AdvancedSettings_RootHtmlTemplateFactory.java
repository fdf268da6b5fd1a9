/*
 * Creates AdvancedSettings_RootHtmlTemplateComponent instances for the template framework, either
 * standalone with the fixed name "AdvancedSettings" or under a given parent with a given name and
 * parameters.
 */
package jetbrains.youtrack.debug.search;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AdvancedSettings_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new AdvancedSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new AdvancedSettings_RootHtmlTemplateComponent(parent, name, params);
  }
}
