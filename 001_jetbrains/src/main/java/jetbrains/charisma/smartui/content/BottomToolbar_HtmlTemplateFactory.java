/*
 * Creates BottomToolbar template components for the template runtime: create() builds a standalone
 * instance, and the three-argument create attaches it to a parent under the given name and
 * parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BottomToolbar_HtmlTemplateFactory implements ITemplateFactory {
  
  public TemplateComponent create() {
    return new BottomToolbar_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BottomToolbar_HtmlTemplateComponent(parent, name, params);
  }
  
}
