/*
 * Creates ProjectWorkflow template components, either with no arguments or under a given parent,
 * ref path and map of initial values, passed unchanged to the matching constructor.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectWorkflow_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ProjectWorkflow_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTC, String refPath, Map<String, Object> initialTemplateIntermediateObjects) {
    return new ProjectWorkflow_HtmlTemplateComponent(parentTC, refPath, initialTemplateIntermediateObjects);
  }

}
