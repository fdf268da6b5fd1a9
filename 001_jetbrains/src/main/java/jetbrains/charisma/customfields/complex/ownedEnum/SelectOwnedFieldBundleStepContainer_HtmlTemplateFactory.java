/*
 * Creates SelectOwnedFieldBundleStepContainer components, either detached under the default ref
 * name or attached to a given parent with a ref name and parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectOwnedFieldBundleStepContainer_HtmlTemplateFactory implements ITemplateFactory {

  public SelectOwnedFieldBundleStepContainer_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent();
  }

  /**
   * The parameter map is passed through to the component unchanged.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> $$) {
    return new SelectOwnedFieldBundleStepContainer_HtmlTemplateComponent(parentTemplateComponent, refName, $$);
  }
}
