/*
 * Creates WorkflowProblems template components, either standalone under the default template name
 * or attached to a given parent with a given name and parameters.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkflowProblems_HtmlTemplateFactory implements ITemplateFactory {

  public WorkflowProblems_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WorkflowProblems_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkflowProblems_HtmlTemplateComponent(parent, name, params);
  }
}
