/*
 * Creates PrintAttachments_HtmlTemplateComponent instances: create() gives a standalone component
 * named "PrintAttachments", and the three-argument create attaches one to a parent with the given
 * name and parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintAttachments_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintAttachments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String componentName, Map<String, Object> params) {
    return new PrintAttachments_HtmlTemplateComponent(parent, componentName, params);
  }
}
