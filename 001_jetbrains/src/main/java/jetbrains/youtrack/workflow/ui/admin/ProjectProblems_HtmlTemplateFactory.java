/*
 * Creates ProjectProblems template components, either standalone or attached to a parent with a
 * ref path and initial values.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectProblems_HtmlTemplateFactory implements ITemplateFactory {
  /**
   * The no-argument constructor uses the "ProjectProblems" ref path with no parent.
   */
  public TemplateComponent create() {
    return new ProjectProblems_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTC, String refPath, Map<String, Object> initialTemplateIntermediateObjects) {
    return new ProjectProblems_HtmlTemplateComponent(parentTC, refPath, initialTemplateIntermediateObjects);
  }

}
