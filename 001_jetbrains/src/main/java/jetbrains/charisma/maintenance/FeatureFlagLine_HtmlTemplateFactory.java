/*
 * Creates FeatureFlagLine_HtmlTemplateComponent instances. The no-argument form uses the default
 * ref name "FeatureFlagLine"; the other form attaches the component to a parent under the given
 * ref name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureFlagLine_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new FeatureFlagLine_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new FeatureFlagLine_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
