/*
 * Creates the LDAP authentication settings root component for the template framework: with no
 * arguments it builds a standalone component; otherwise it attaches one under the given parent,
 * name and parameters.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LdapAuthenticationSettings_RootHtmlTemplateFactory implements ITemplateFactory {

  public LdapAuthenticationSettings_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new LdapAuthenticationSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new LdapAuthenticationSettings_RootHtmlTemplateComponent(parent, name, params);
  }

}
