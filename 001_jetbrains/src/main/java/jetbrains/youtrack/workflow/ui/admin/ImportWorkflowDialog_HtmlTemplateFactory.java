/*
 * Factory for the workflow import dialog component: the no-argument create uses the component's
 * default template name, and the other passes parent, name and parameters to the matching
 * constructor.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ImportWorkflowDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ImportWorkflowDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ImportWorkflowDialog_HtmlTemplateComponent(parent, name, params);
  }
}
