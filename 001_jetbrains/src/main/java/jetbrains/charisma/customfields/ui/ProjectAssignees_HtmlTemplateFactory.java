/*
 * Creates ProjectAssignees_HtmlTemplateComponent instances for the template runtime, either as a
 * standalone template or as a named child attached to a parent component with its own parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectAssignees_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectAssignees_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectAssignees_HtmlTemplateComponent();
  }

  /**
   * Used when the template is embedded as a child, whereas the no-argument create above builds a
   * detached instance.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    return new ProjectAssignees_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
