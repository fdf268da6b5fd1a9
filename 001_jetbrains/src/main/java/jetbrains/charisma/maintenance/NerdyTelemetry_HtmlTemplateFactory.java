/*
 * Factory that hands the template framework new NerdyTelemetry components. The no-argument create
 * gives a standalone "NerdyTelemetry" instance, while the other attaches the component to a parent
 * under the given name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NerdyTelemetry_HtmlTemplateFactory implements ITemplateFactory {
  public NerdyTelemetry_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NerdyTelemetry_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new NerdyTelemetry_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
