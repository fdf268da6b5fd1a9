/*
 * Creates LdapServerSettings components for the template framework: with no arguments a standalone
 * one, otherwise one placed under the given parent with a name and parameter map.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LdapServerSettings_HtmlTemplateFactory implements ITemplateFactory {

  public LdapServerSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new LdapServerSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LdapServerSettings_HtmlTemplateComponent(parent, name, params);
  }

}
