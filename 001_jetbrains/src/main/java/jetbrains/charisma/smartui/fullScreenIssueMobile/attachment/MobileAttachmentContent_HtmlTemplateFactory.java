/*
 * Factory that builds MobileAttachmentContent template components, either with default settings or
 * attached to a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileAttachmentContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileAttachmentContent_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileAttachmentContent_HtmlTemplateComponent(parent, name, params);
  }
}
