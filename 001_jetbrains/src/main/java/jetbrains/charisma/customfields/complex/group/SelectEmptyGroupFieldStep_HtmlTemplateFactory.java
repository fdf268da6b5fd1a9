/*
 * Creates this step's component, either standalone under its default template name or under a
 * given parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectEmptyGroupFieldStep_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SelectEmptyGroupFieldStep_HtmlTemplateComponent();
  }

  /**
   * The parameters should include "info", which the component reads while rendering and
   * submitting.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParams) {
    return new SelectEmptyGroupFieldStep_HtmlTemplateComponent(parent, templateName, templateParams);
  }
}
