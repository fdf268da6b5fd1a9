/*
 * Factory that makes SelectBuildBundleStepContainer components: with no arguments under the
 * default template name, or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectBuildBundleStepContainer_HtmlTemplateFactory implements ITemplateFactory {

  public SelectBuildBundleStepContainer_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectBuildBundleStepContainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectBuildBundleStepContainer_HtmlTemplateComponent(parent, name, params);
  }
}
