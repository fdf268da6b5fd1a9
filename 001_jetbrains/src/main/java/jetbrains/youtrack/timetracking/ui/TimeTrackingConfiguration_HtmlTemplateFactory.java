/*
 * Creates TimeTrackingConfiguration_HtmlTemplateComponent instances, either through the
 * no-argument constructor or with a given parent, template name and parameters passed straight to
 * the matching constructor.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TimeTrackingConfiguration_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TimeTrackingConfiguration_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new TimeTrackingConfiguration_HtmlTemplateComponent(parent, name, templateParameters);
  }
}
