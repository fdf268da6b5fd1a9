/*
 * Creates RestorePasswordLetter components for the template framework, either bare with the
 * default template name or nested under a parent with a given name and parameters.
 */
package jetbrains.charisma.user.password;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RestorePasswordLetter_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new RestorePasswordLetter_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RestorePasswordLetter_HtmlTemplateComponent(parent, name, params);
  }
}
