/*
 * Builds TestLdapSettingsDialog_HtmlTemplateComponent instances for the template runtime. The
 * no-argument create gives a standalone dialog under its default template name, and the
 * three-argument create nests it under a parent with the given name and parameters.
 */
package jetbrains.charisma.ldap.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TestLdapSettingsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TestLdapSettingsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent aParentTemplateComponent, String aNestedTemplateName, Map<String, Object> aTemplateParameters) {
    return new TestLdapSettingsDialog_HtmlTemplateComponent(aParentTemplateComponent, aNestedTemplateName, aTemplateParameters);
  }
}
