/*
 * Builds a fresh MultiUserSelectorEditor_HtmlTemplateComponent on each create call, either without
 * context or bound to a parent component.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiUserSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public MultiUserSelectorEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MultiUserSelectorEditor_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params straight to the component constructor, without checking or
   * copying them.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiUserSelectorEditor_HtmlTemplateComponent(parent, name, params);
  }
}
