/*
 * Creates ProblemsDialog_HtmlTemplateComponent instances for the template runtime: either a
 * standalone root named "ProblemsDialog", or a child bound to a given parent under a reference
 * name with parameters.
 */
package jetbrains.charisma.smartui.problem;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProblemsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String refTemplateName, Map<String, Object> parameters) {
    return new jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent(parent, refTemplateName, parameters);
  }
}
