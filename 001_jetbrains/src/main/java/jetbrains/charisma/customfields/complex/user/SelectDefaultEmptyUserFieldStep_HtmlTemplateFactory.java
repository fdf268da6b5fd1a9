/*
 * Lets the template runtime create the step component that picks empty-value and default-user
 * settings. The no-argument create builds a standalone component, and the other attaches it to a
 * parent with the given name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultEmptyUserFieldStep_HtmlTemplateFactory implements ITemplateFactory {
  public SelectDefaultEmptyUserFieldStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectDefaultEmptyUserFieldStep_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
