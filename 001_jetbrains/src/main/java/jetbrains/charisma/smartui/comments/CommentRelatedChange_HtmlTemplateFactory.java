/*
 * Supplies CommentRelatedChange components through ITemplateFactory, either standalone with the
 * default template name or attached to a parent under a given name and parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentRelatedChange_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CommentRelatedChange_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentRelatedChange_HtmlTemplateComponent(parent, name, params);
  }
}
