/*
 * Factory that creates DefaultsUsages_HtmlTemplateComponent instances, either with defaults or
 * attached to a given parent under a given name and parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DefaultsUsages_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DefaultsUsages_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DefaultsUsages_HtmlTemplateComponent(parent, name, params);
  }
}
