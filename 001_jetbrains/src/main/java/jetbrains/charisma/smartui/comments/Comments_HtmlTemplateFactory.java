/*
 * Factory for Comments_HtmlTemplateComponent: it builds either a standalone instance or one
 * attached to a parent under the given template name and parameters.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Comments_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Comments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Comments_HtmlTemplateComponent(parent, name, params);
  }
}
