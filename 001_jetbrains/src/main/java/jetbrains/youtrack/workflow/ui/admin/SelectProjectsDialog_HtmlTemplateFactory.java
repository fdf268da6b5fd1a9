/*
 * Supplies the template framework with select-projects dialog components, either standalone or
 * attached to a parent under a given name and parameter map.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectProjectsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectProjectsDialog_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and parameters straight to the component constructor; no defaults are
   * filled in here.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectProjectsDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
