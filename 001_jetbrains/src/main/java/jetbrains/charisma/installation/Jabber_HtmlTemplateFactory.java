/*
 * Factory that returns a new Jabber_HtmlTemplateComponent, either with no arguments or constructed
 * with the supplied parent component, template name and parameter map.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Jabber_HtmlTemplateFactory implements ITemplateFactory {

  public Jabber_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Jabber_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Jabber_HtmlTemplateComponent(parent, name, params);
  }
}
