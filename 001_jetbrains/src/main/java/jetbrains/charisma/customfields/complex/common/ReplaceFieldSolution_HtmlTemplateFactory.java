/*
 * Creates ReplaceFieldSolution_HtmlTemplateComponent instances, either standalone under the
 * default template name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceFieldSolution_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReplaceFieldSolution_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReplaceFieldSolution_HtmlTemplateComponent(parent, name, params);
  }
}
