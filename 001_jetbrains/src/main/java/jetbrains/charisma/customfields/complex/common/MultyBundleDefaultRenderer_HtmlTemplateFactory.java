/*
 * Creates MultyBundleDefaultRenderer template components for the template runtime. It makes them
 * either standalone, with the built-in template name, or under a parent with a given name and
 * parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultyBundleDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultyBundleDefaultRenderer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultyBundleDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }
}
