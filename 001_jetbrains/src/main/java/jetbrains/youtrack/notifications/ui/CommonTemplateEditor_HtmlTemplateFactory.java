/*
 * Creates CommonTemplateEditor components, standalone through the no-argument constructor or under
 * a given parent, name and parameter map; the root page embeds this type under the name cte.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommonTemplateEditor_HtmlTemplateFactory implements ITemplateFactory {

  public CommonTemplateEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommonTemplateEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new CommonTemplateEditor_HtmlTemplateComponent(parent, name, params);
  }
}
