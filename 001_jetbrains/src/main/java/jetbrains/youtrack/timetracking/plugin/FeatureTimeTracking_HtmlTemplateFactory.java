/*
 * Supplies FeatureTimeTracking template components. create() gives a parentless component under
 * the default name, while create(parent, name, params) forwards all three to the matching
 * constructor.
 */
package jetbrains.youtrack.timetracking.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureTimeTracking_HtmlTemplateFactory implements ITemplateFactory {
  public FeatureTimeTracking_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FeatureTimeTracking_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FeatureTimeTracking_HtmlTemplateComponent(parent, name, params);
  }
}
