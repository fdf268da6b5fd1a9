/*
 * Creates SingleUserDefaultRenderer template components for the template runtime, either with
 * default settings or attached to a parent with a name and parameters; each call returns a new
 * instance.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleUserDefaultRenderer_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SingleUserDefaultRenderer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleUserDefaultRenderer_HtmlTemplateComponent(parent, name, params);
  }
}
