/*
 * Factory for the table head component. The no-argument create uses the default
 * "WorkItemTypesTableHead" template name, and the other passes the parent, name and parameter map
 * straight to the component.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkItemTypesTableHead_HtmlTemplateFactory implements ITemplateFactory {

  public WorkItemTypesTableHead_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkItemTypesTableHead_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> paramMap) {
    return new WorkItemTypesTableHead_HtmlTemplateComponent(parent, name, paramMap);
  }
}
