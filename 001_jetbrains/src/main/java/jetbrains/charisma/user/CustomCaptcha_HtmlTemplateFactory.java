/*
 * Lets the template runtime create CustomCaptcha components, either standalone with the default
 * ref name or under a given parent with a given ref name and parameters.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomCaptcha_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new CustomCaptcha_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new CustomCaptcha_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }

}
