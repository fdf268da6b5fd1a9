/*
 * Creates the settings template component, either standalone with its default id and no parent, or
 * under a given parent with a caller-supplied id and template parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JiraServerSettings_HtmlTemplateFactory implements ITemplateFactory {
  public JiraServerSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JiraServerSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParams) {
    return new JiraServerSettings_HtmlTemplateComponent(parentTemplateComponent, id, templateParams);
  }
}
