/*
 * Creates LinkedIssuesHas components: create() uses the fixed template name, while create(parent,
 * name, params) builds a nested component that keeps the caller's name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LinkedIssuesHas_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new LinkedIssuesHas_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new LinkedIssuesHas_HtmlTemplateComponent(parent, name, params);
  }
}
