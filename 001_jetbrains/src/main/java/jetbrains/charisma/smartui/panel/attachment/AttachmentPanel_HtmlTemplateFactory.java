/*
 * Gives the template runtime AttachmentPanel_HtmlTemplateComponent instances. The no-argument
 * create builds a standalone component, and the other hands parent, name and params unchanged to
 * the component's constructor.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AttachmentPanel_HtmlTemplateFactory implements ITemplateFactory {
  public AttachmentPanel_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new AttachmentPanel_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AttachmentPanel_HtmlTemplateComponent(parent, name, params);
  }
}
