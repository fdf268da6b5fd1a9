/*
 * Supplies the framework with new service-credentials dialog components, either standalone or
 * attached to a parent with a given template name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JetpassServiceCredentialsDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new JetpassServiceCredentialsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new JetpassServiceCredentialsDialog_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
