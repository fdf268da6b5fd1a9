/*
 * Makes BuildsBundleContent_RootHtmlTemplateComponent instances for the template runtime. A
 * component is made either with its defaults or under a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildsBundleContent_RootHtmlTemplateFactory implements ITemplateFactory {
  public BuildsBundleContent_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BuildsBundleContent_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BuildsBundleContent_RootHtmlTemplateComponent(parent, name, params);
  }
}
