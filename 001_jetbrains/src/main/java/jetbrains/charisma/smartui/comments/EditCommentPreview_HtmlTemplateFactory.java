/*
 * Supplies EditCommentPreview components to the template runtime, either standalone or attached to
 * a given parent with a template name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditCommentPreview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditCommentPreview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new EditCommentPreview_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
