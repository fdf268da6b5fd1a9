/*
 * Factory for CommentsTitle2_HtmlTemplateComponent: it builds a standalone instance under the
 * default template name, or one attached to a parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentsTitle2_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommentsTitle2_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentsTitle2_HtmlTemplateComponent(parent, name, params);
  }
}
