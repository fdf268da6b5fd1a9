/*
 * Builds CanBeEmptyDefaultsSelector components: create() gives one with its default template name
 * and no parent or parameters, and the three-argument create passes parent, name and parameters
 * straight to the matching constructor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CanBeEmptyDefaultsSelector_HtmlTemplateFactory implements ITemplateFactory {
  public CanBeEmptyDefaultsSelector_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CanBeEmptyDefaultsSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new CanBeEmptyDefaultsSelector_HtmlTemplateComponent(parent, templateName, params);
  }
}
