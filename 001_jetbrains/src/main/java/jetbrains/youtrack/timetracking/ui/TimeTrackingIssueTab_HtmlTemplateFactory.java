/*
 * Builds TimeTrackingIssueTab_HtmlTemplateComponent instances for the template runtime, either
 * standalone or attached to a parent component.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TimeTrackingIssueTab_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TimeTrackingIssueTab_HtmlTemplateComponent();
  }

  /**
   * Forwards parent, name and params unchanged to the constructor; every call returns a new
   * component.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TimeTrackingIssueTab_HtmlTemplateComponent(parent, name, params);
  }
}
