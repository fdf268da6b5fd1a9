/*
 * Hands out CommentsPager_HtmlTemplateComponent instances for the template runtime, either bare or
 * bound to a parent component, a name and a parameter map that go straight to the component's
 * constructor.
 */
package comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommentsPager_HtmlTemplateFactory implements ITemplateFactory {
  public CommentsPager_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommentsPager_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> parameters) {
    return new CommentsPager_HtmlTemplateComponent(parent, name, parameters);
  }
}
