/*
 * Supplies SelectDefaultBundleStep_HtmlTemplateComponent instances through ITemplateFactory:
 * create() uses the no-argument constructor, and the three-argument create hands the parent,
 * template name and parameter map unchanged to the component's matching constructor.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultBundleStep_HtmlTemplateFactory implements ITemplateFactory {
  public SelectDefaultBundleStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new SelectDefaultBundleStep_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
