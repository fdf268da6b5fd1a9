/*
 * Factory that creates EditGroup root template components, either with no arguments or attached to
 * a parent under a given name with parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditGroup_RootHtmlTemplateFactory implements ITemplateFactory {

  public EditGroup_RootHtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new EditGroup_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new EditGroup_RootHtmlTemplateComponent(parent, name, templateParameters);
  }

}
