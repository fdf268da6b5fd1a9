/*
 * Lets the template runtime create LoginScreenButtons components, either standalone with the
 * default ref name or under a given parent with a ref name and parameters.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LoginScreenButtons_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new LoginScreenButtons_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new LoginScreenButtons_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }

}
