/*
 * Builds Login_RootHtmlTemplateComponent instances through ITemplateFactory, either standalone or
 * attached to a parent component with a name and parameter map.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Login_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Login_RootHtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params unchanged to the component's constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Login_RootHtmlTemplateComponent(parent, name, params);
  }
}
