/*
 * Supplies CreateGroup root template components, either standalone under the default "CreateGroup"
 * name or attached to a given parent with the given name and parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CreateGroup_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new CreateGroup_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CreateGroup_RootHtmlTemplateComponent(parent, name, params);
  }
}
