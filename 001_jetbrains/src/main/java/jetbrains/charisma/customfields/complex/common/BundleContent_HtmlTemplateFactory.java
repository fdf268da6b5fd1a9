/*
 * Makes BundleContent components through the factory interface: one method builds a standalone
 * instance, the other builds an instance attached to a parent, name and parameter map.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BundleContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BundleContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BundleContent_HtmlTemplateComponent(parent, name, params);
  }
}
