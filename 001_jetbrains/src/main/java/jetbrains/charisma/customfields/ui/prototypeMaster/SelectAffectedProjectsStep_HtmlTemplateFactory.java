/*
 * Creates SelectAffectedProjectsStep_HtmlTemplateComponent instances for the template runtime. The
 * no-argument form builds a root component with the default tag, and the other builds a child
 * under the given parent, tag and parameters.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectAffectedProjectsStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectAffectedProjectsStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String tagName, Map<String, Object> parameters) {
    return new SelectAffectedProjectsStep_HtmlTemplateComponent(parent, tagName, parameters);
  }
}
