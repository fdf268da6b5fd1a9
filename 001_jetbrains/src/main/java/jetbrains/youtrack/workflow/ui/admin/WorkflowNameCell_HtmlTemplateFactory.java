/*
 * Creates WorkflowNameCell template components. The no-argument create uses the component's
 * default template name; the three-argument create builds one under a given parent with no action
 * controller.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public  class WorkflowNameCell_HtmlTemplateFactory implements ITemplateFactory 
{
 
  public WorkflowNameCell_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkflowNameCell_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkflowNameCell_HtmlTemplateComponent(parent, name, params);
  }
}
