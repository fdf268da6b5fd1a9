/*
 * Creates JetpassUserData template components for the template framework, either with the default
 * name and no parent, or attached to a given parent with a name and parameters.
 */
package jetbrains.youtrack.jetpass.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JetpassUserData_HtmlTemplateFactory implements ITemplateFactory {
  public JetpassUserData_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JetpassUserData_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new JetpassUserData_HtmlTemplateComponent(parent, name, params);
  }
}
