/*
 * Creates Steps_HtmlTemplateComponent instances for the template runtime, either through its
 * no-argument constructor or by forwarding a parent, template name and parameter map to its
 * three-argument constructor.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Steps_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Steps_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Steps_HtmlTemplateComponent(parent, name, params);
  }
}
