/*
 * Builds OwnedFieldBundleValues_HtmlTemplateComponent instances for the template runtime, either
 * standalone or nested under a parent with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class OwnedFieldBundleValues_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    // Each call returns a new component, so callers never share an instance.
    return new OwnedFieldBundleValues_HtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new OwnedFieldBundleValues_HtmlTemplateComponent(parent, name, params);
  }
}
