/*
 * Gives the template runtime AddAttachmentDialog_HtmlTemplateComponent instances. The no-argument
 * create builds a standalone component, and the other hands parent, name and params unchanged to
 * the component's constructor.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddAttachmentDialog_HtmlTemplateFactory implements ITemplateFactory {
  public AddAttachmentDialog_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new AddAttachmentDialog_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddAttachmentDialog_HtmlTemplateComponent(parent, name, params);
  }
}
