/*
 * Supplies the SelectDefaultEmptyBundleFieldStep component through ITemplateFactory; create()
 * relies on the no-argument constructor, which sets the step's own template name, and the
 * three-argument form passes parent, name and parameters straight through.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultEmptyBundleFieldStep_HtmlTemplateFactory implements ITemplateFactory {
  public SelectDefaultEmptyBundleFieldStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new SelectDefaultEmptyBundleFieldStep_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
