/*
 * Creates FeatureFlags root components for the template runtime, either with default settings or
 * under a given parent, name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureFlags_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new FeatureFlags_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FeatureFlags_RootHtmlTemplateComponent(parent, name, params);
  }
}
