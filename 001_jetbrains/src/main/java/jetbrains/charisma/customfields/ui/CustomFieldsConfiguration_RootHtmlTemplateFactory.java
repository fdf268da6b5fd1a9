/*
 * A factory that creates CustomFieldsConfiguration_RootHtmlTemplateComponent instances, either
 * with no arguments or under a parent component with a given template name and parameter map.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomFieldsConfiguration_RootHtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new CustomFieldsConfiguration_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomFieldsConfiguration_RootHtmlTemplateComponent(parent, name, params);
  }

}
