/*
 * Creates the Roles template component, either stand-alone with the fixed "Roles" name or under a
 * given parent with a given name and parameters.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Roles_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Roles_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Roles_RootHtmlTemplateComponent(parent, name, params);
  }
}
