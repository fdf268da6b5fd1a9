/*
 * Creates BundlesTab_HtmlTemplateComponent instances for the template framework, either as a root
 * with the default name "BundlesTab" or as a child with a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BundlesTab_HtmlTemplateFactory  implements ITemplateFactory {
  public TemplateComponent create() {
    return new BundlesTab_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> map) {
    return new BundlesTab_HtmlTemplateComponent(parent, name, map);
  }
}
