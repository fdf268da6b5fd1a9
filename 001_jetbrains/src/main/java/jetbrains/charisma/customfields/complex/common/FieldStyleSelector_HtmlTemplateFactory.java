/*
 * Builds FieldStyleSelector_HtmlTemplateComponent instances for the template runtime, either
 * standalone or bound to a parent component.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FieldStyleSelector_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FieldStyleSelector_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, template name and parameter map straight to the component constructor; each
   * call returns a new instance.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParams) {
    return new FieldStyleSelector_HtmlTemplateComponent(parent, templateName, templateParams);
  }
}
