/*
 * Creates the advanced LDAP settings component, either standalone with its default name or under a
 * given parent with a name and arguments.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AdvancedLdapServerSettings_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AdvancedLdapServerSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> arguments) {
    // The controller is null here.
    return new AdvancedLdapServerSettings_HtmlTemplateComponent(parent, name, arguments);
  }
}
