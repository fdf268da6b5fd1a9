/*
 * Factory that creates CustomFieldsList_HtmlTemplateComponent instances, either with defaults or
 * attached to a given parent under a given name and parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomFieldsList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CustomFieldsList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomFieldsList_HtmlTemplateComponent(parent, name, params);
  }
}
