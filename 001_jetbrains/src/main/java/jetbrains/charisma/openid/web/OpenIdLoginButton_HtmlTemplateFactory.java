/*
 * Creates OpenIdLoginButton_HtmlTemplateComponent instances, either standalone under the default
 * template name or attached to a parent under a given name with the given parameters.
 */
package jetbrains.charisma.openid.web;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OpenIdLoginButton_HtmlTemplateFactory implements ITemplateFactory {
  public OpenIdLoginButton_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new OpenIdLoginButton_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new OpenIdLoginButton_HtmlTemplateComponent(parent, name, parameters);
  }
}
