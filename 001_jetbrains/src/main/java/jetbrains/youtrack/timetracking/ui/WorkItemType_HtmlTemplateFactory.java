/*
 * Factory for WorkItemType row components. The no-argument create uses the default "WorkItemType"
 * template name, and the other create attaches the component to a parent with a given name and
 * parameter map.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkItemType_HtmlTemplateFactory implements ITemplateFactory {

  public WorkItemType_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkItemType_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> paramMap) {
    return new WorkItemType_HtmlTemplateComponent(parent, name, paramMap);
  }
}
