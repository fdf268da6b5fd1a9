/*
 * Creates MultyGroupDefaultRenderer template components, either standalone with the default
 * template name or under a given parent, name and parameters.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultyGroupDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {

  
  public MultyGroupDefaultRenderer_HtmlTemplateFactory() {
  }
  
  @Override
  public TemplateComponent create() {
    return new MultyGroupDefaultRenderer_HtmlTemplateComponent();
  }
  
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultyGroupDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }
}
