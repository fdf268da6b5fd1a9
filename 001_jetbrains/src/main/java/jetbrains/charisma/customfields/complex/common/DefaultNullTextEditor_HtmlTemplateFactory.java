/*
 * Factory that creates DefaultNullTextEditor template components, either standalone under the
 * default template name or under a given parent, name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DefaultNullTextEditor_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DefaultNullTextEditor_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-based constructor, which passes a null action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DefaultNullTextEditor_HtmlTemplateComponent(parent, name, params);
  }
}
