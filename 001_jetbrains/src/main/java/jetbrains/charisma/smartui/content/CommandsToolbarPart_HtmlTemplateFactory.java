/*
 * Creates CommandsToolbarPart template components for the template runtime: create() builds a
 * standalone instance, and the three-argument create builds one as a child of the given parent,
 * name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandsToolbarPart_HtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new CommandsToolbarPart_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandsToolbarPart_HtmlTemplateComponent(parent, name, params);
  }
  
}
