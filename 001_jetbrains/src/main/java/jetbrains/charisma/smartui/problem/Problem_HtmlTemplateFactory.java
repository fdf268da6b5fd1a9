/*
 * Supplies Problem_HtmlTemplateComponent instances to the template framework: the no-argument form
 * uses the default "Problem" template name, and the other passes on the parent, template name and
 * parameters.
 */
package jetbrains.charisma.smartui.problem;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Problem_HtmlTemplateFactory implements ITemplateFactory  {
  public TemplateComponent create() {
    return new Problem_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> param) {
    return new Problem_HtmlTemplateComponent(parent, templateName, param);
  }
}
