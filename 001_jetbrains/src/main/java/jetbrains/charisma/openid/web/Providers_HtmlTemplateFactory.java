/*
 * Factory for Providers_HtmlTemplateComponent: the no-argument form yields a component named
 * Providers with no parent, and the other passes parent, name and parameters to the matching
 * constructor.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Providers_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new Providers_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Providers_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
