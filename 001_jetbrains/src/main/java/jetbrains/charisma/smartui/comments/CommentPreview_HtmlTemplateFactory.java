/*
 * Builds CommentPreview_HtmlTemplateComponent instances behind the ITemplateFactory interface,
 * either standalone or bound to a parent under a name with a parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentPreview_HtmlTemplateFactory implements ITemplateFactory {

  public CommentPreview_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentPreview_HtmlTemplateComponent();
  }

  /**
   * Forwards all three arguments unchanged to the component constructor, so null handling is left
   * to that constructor; each call yields a new component.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new CommentPreview_HtmlTemplateComponent(parent, name, parameters);
  }
}
