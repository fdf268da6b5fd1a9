/*
 * Builds CommentContent_HtmlTemplateComponent instances behind the ITemplateFactory interface,
 * either standalone or bound to a parent under a name with a parameter map.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentContent_HtmlTemplateFactory implements ITemplateFactory {

  public CommentContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentContent_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and parameters unchanged to the component constructor, with no checks here;
   * each call yields a new component.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new CommentContent_HtmlTemplateComponent(parent, name, parameters);
  }
}
