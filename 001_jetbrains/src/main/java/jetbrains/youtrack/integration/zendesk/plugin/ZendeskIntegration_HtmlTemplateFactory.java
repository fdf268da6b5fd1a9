/*
 * Gives the template engine new instances of the announcement component. The no-argument form uses
 * the component's default template name, and the other form passes parent, name and parameters
 * through with no action controller.
 */
package jetbrains.youtrack.integration.zendesk.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ZendeskIntegration_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ZendeskIntegration_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ZendeskIntegration_HtmlTemplateComponent(parent, name, params);
  }
}
