/*
 * Builds LdapData components for the template framework: a standalone one named LdapData with no
 * arguments, or one placed under a given parent with a name and parameters.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LdapData_HtmlTemplateFactory implements ITemplateFactory {

  public LdapData_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new LdapData_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LdapData_HtmlTemplateComponent(parent, name, params);
  }

}
