/*
 * Creates the time zone and date settings component, either as a root under its default template
 * name or as a named child with the given parameters.
 */
package jetbrains.charisma.timezone.template;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserTimeZoneAndDateSettings_HtmlTemplateFactory implements ITemplateFactory {

  public UserTimeZoneAndDateSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UserTimeZoneAndDateSettings_HtmlTemplateComponent();
  }

  /**
   * The child keeps the given parent, name and parameters, with no controller.
   */
  public TemplateComponent create(TemplateComponent parent, String childTemplateName, Map<String, Object> templateParameters) {
    return new UserTimeZoneAndDateSettings_HtmlTemplateComponent(parent, childTemplateName, templateParameters);
  }

}
