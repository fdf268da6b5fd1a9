/*
 * Creates SelectStateBundleStepContainer template components: either with the default template
 * name and no parameters, or attached to a supplied parent with a ref name and parameter map.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectStateBundleStepContainer_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SelectStateBundleStepContainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    return new SelectStateBundleStepContainer_HtmlTemplateComponent(parent, refName, templateParameters);
  }
}
