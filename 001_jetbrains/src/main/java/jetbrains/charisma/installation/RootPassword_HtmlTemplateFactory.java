/*
 * Factory that the template runtime can call to create RootPassword components, either standalone
 * under the default name or under a given parent with a full name and template parameters.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RootPassword_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new RootPassword_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String fullName, Map<String, Object> templateParams) {
    return new RootPassword_HtmlTemplateComponent(parentTemplateComponent, fullName, templateParams);
  }
}
