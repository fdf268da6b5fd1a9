/*
 * Creates RegisterPanel template components for the template runtime, either standalone under the
 * default "RegisterPanel" name or attached to a given parent with a given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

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
