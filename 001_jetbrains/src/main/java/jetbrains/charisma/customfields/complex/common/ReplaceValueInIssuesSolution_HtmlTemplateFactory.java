/*
 * Factory that builds ReplaceValueInIssuesSolution template components, either with default
 * settings or with a given parent, template name and parameter map passed to the matching
 * constructor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceValueInIssuesSolution_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReplaceValueInIssuesSolution_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReplaceValueInIssuesSolution_HtmlTemplateComponent(parent, name, params);
  }
}
