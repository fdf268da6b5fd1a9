/*
 * Supplies AttachmentChangePanel_HtmlTemplateComponent objects through ITemplateFactory, either
 * from the default constructor or bound to a parent, template name and parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AttachmentChangePanel_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    // A fresh instance is built per call, so separate callers never hold the same component.
    return new AttachmentChangePanel_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new AttachmentChangePanel_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
