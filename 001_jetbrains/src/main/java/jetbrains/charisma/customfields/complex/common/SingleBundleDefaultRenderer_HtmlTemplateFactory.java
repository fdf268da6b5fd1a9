/*
 * Creates SingleBundleDefaultRenderer_HtmlTemplateComponent instances, either on their own with
 * the default template name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleBundleDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SingleBundleDefaultRenderer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleBundleDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }
}
