/*
 * Creates MultyUserDefaultRenderer template components, either standalone with the default name
 * and no parameters, or under a parent with a given name and parameter map.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultyUserDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultyUserDefaultRenderer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultyUserDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }
}
