/*
 * Creates SingleBundleSelectorEditor_HtmlTemplateComponent instances for the ITemplateFactory
 * interface, either with no arguments or tied to a parent, name and parameter map.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleBundleSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public SingleBundleSelectorEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SingleBundleSelectorEditor_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params unchanged to the component constructor, with no null checks
   * here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleBundleSelectorEditor_HtmlTemplateComponent(parent, name, params);
  }
}
