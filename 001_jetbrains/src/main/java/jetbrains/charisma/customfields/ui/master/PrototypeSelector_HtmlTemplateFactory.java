/*
 * Creates PrototypeSelector_HtmlTemplateComponent instances for the template runtime. The
 * no-argument form uses the default name, and the three-argument form attaches the component to a
 * parent with a field name and parameters.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrototypeSelector_HtmlTemplateFactory implements ITemplateFactory {
  public PrototypeSelector_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new PrototypeSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String fieldName, Map<String, Object> templateParameters) {
    return new PrototypeSelector_HtmlTemplateComponent(parent, fieldName, templateParameters);
  }
}
