/*
 * Supplies WorkflowContainer_HtmlTemplateComponent instances to the template runtime, either bare
 * or attached to a parent component under a given name with a parameter map.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkflowContainer_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new WorkflowContainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WorkflowContainer_HtmlTemplateComponent(parent, name, params);
  }

}
