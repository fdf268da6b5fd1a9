/*
 * Creates NullValueEditor template components. The no-argument form uses the default template
 * name, and the other form passes parent, name and parameters directly to the matching
 * constructor.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NullValueEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NullValueEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NullValueEditor_HtmlTemplateComponent(parent, name, params);
  }
}
