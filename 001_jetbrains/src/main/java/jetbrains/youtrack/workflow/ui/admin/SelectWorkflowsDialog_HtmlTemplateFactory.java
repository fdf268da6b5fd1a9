/*
 * Creates select-workflows dialog template components for the framework, one fresh instance per
 * call.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectWorkflowsDialog_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * Each call returns a new instance, so no component is shared between callers.
   */
  public TemplateComponent create() {
    return new SelectWorkflowsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectWorkflowsDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
