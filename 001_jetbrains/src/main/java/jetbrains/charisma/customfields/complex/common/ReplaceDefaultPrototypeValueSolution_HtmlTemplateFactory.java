/*
 * Builds ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent instances: a standalone one
 * with the fixed template name, or a child under a given parent with the caller's name and
 * parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceDefaultPrototypeValueSolution_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(parent, name, params);
  }
}
