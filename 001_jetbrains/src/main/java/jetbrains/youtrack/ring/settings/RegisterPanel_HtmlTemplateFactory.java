/*
 * Supplies the template framework with RegisterPanel components, either standalone or nested under
 * a parent with a given name and parameters.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RegisterPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new RegisterPanel_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RegisterPanel_HtmlTemplateComponent(parent, name, params);
  }
}
