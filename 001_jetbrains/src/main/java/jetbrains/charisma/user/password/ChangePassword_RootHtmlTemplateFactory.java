/*
 * Creates ChangePassword root components for the template framework, either bare or nested under a
 * parent with a given name and parameter map.
 */
package jetbrains.charisma.user.password;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChangePassword_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ChangePassword_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ChangePassword_RootHtmlTemplateComponent(parent, name, params);
  }
}
