/*
 * Creates ChangeAppLogoDialog_HtmlTemplateComponent instances for the template framework: create()
 * builds one with no parent under the default ChangeAppLogoDialog name, while create(parent,
 * templateName, parameters) passes all three through.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChangeAppLogoDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ChangeAppLogoDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> parameters) {
    return new ChangeAppLogoDialog_HtmlTemplateComponent(parent, templateName, parameters);
  }
}
