/*
 * Creates SingleGroupDefaultRenderer_HtmlTemplateComponent instances. The no-argument create gives
 * a root component under the default template name, and the other one attaches the given parent,
 * name and parameters.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleGroupDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SingleGroupDefaultRenderer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleGroupDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }

}
