/*
 * Hands the template runtime a new JetpassLoginButton_HtmlTemplateComponent, either on its own or
 * attached to a parent component with a name string and an argument map.
 */
package jetbrains.youtrack.jetpass.login;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JetpassLoginButton_HtmlTemplateFactory implements ITemplateFactory {

  public JetpassLoginButton_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JetpassLoginButton_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and argument map straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent templateComponent, String string, Map<String, Object> args) {
    return new JetpassLoginButton_HtmlTemplateComponent(templateComponent, string, args);
  }

}
