/*
 * Factory that returns a new Email_HtmlTemplateComponent, either with no arguments or constructed
 * with the given parent component, template name and parameter map.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Email_HtmlTemplateFactory implements ITemplateFactory {

  public Email_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Email_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Email_HtmlTemplateComponent(parent, name, params);
  }
}
