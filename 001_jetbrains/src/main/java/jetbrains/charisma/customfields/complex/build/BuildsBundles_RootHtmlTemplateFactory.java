/*
 * Makes BuildsBundles_RootHtmlTemplateComponent instances for the template runtime. A component is
 * made either standalone under the default "BuildsBundles" name or under a given parent, name and
 * parameter map.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildsBundles_RootHtmlTemplateFactory implements ITemplateFactory {
  public BuildsBundles_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BuildsBundles_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BuildsBundles_RootHtmlTemplateComponent(parent, name, params);
  }
}
