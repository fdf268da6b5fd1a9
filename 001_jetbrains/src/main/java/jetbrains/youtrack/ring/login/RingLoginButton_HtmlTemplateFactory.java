/*
 * Creates RingLoginButton components for the template engine, either standalone with the default
 * name or under a parent with a given name and parameters.
 */
package jetbrains.youtrack.ring.login;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RingLoginButton_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new RingLoginButton_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RingLoginButton_HtmlTemplateComponent(parent, name, params);
  }
}
