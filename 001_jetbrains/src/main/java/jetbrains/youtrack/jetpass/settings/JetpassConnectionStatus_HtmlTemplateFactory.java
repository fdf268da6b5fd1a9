/*
 * Supplies the framework with new connection-status components, either standalone with the default
 * template name or attached to a parent with a given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JetpassConnectionStatus_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new JetpassConnectionStatus_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new JetpassConnectionStatus_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
