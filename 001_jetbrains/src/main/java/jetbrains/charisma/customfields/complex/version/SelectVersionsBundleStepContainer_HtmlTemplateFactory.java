/*
 * Factory that creates SelectVersionsBundleStepContainer_HtmlTemplateComponent instances, either
 * standalone with default settings or under a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectVersionsBundleStepContainer_HtmlTemplateFactory implements ITemplateFactory {

  public SelectVersionsBundleStepContainer_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectVersionsBundleStepContainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectVersionsBundleStepContainer_HtmlTemplateComponent(parent, name, params);
  }
}
