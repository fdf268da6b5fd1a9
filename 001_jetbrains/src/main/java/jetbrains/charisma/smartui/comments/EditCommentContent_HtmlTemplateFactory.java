/*
 * Supplies EditCommentContent components to the template runtime, either standalone with the
 * default template name or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditCommentContent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditCommentContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new EditCommentContent_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
