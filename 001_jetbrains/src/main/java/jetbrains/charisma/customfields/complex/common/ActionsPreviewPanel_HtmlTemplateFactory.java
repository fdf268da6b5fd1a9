/*
 * Creates ActionsPreviewPanel components: the no-argument form builds a standalone panel under the
 * default template name, and the other form attaches the panel to a parent with the given name and
 * parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ActionsPreviewPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ActionsPreviewPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ActionsPreviewPanel_HtmlTemplateComponent(parent, name, params);
  }
}
