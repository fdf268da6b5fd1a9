/*
 * Creates FeatureRelatedChanges template components, either standalone under the fixed template
 * name or as a child of a given parent with the caller's name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureRelatedChanges_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new FeatureRelatedChanges_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FeatureRelatedChanges_HtmlTemplateComponent(parent, name, params);
  }
}
