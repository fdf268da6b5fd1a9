/*
 * Factory that builds date format chooser components, either standalone or under a parent with a
 * name and parameters.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DateFieldFormatChooser_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DateFieldFormatChooser_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-based constructor, so the component has no action controller of its own.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
    return new DateFieldFormatChooser_HtmlTemplateComponent(parentTemplateComponent, componentName, templateParameters);
  }
}
