/*
 * Factory for FeatureSingleToAsteriskRef components. The no-argument create relies on the
 * component's default template name, while the three-argument form attaches the component to a
 * parent with a caller-given name and parameters.
 */
package jetbrains.charisma.customfields.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureSingleToAsteriskRef_HtmlTemplateFactory implements ITemplateFactory {

  public FeatureSingleToAsteriskRef_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FeatureSingleToAsteriskRef_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FeatureSingleToAsteriskRef_HtmlTemplateComponent(parent, name, params);
  }
}
