/*
 * Creates FeatureHasKeyword template components: standalone under the fixed template name, or as a
 * child of the given parent using the caller's name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureHasKeyword_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new FeatureHasKeyword_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FeatureHasKeyword_HtmlTemplateComponent(parent, name, params);
  }
}
