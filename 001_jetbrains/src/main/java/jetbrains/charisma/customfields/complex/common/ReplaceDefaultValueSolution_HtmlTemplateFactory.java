/*
 * Creates ReplaceDefaultValueSolution_HtmlTemplateComponent instances. The no-argument form uses
 * the component's default template name, and the other passes the parent, template name and
 * parameters straight through.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceDefaultValueSolution_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ReplaceDefaultValueSolution_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new ReplaceDefaultValueSolution_HtmlTemplateComponent(parent, templateName, params);
  }
}
