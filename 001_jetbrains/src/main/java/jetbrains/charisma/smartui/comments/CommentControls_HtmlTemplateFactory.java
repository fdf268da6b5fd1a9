/*
 * Supplies fresh CommentControls_HtmlTemplateComponent instances through ITemplateFactory, either
 * standalone or attached to a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentControls_HtmlTemplateFactory implements ITemplateFactory {

  /**
   * Each call returns a new component built without parent, name or parameters.
   */
  public TemplateComponent create() {
    return new CommentControls_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params to the component constructor as given, so any null handling
   * belongs to that constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommentControls_HtmlTemplateComponent(parent, name, params);
  }
}
