/*
 * Creates Appearance_HtmlTemplateComponent instances for the template runtime, either standalone
 * under the "Appearance" template name or under a given parent with a name and parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Appearance_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new Appearance_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Appearance_HtmlTemplateComponent(parent, name, params);
  }
}
