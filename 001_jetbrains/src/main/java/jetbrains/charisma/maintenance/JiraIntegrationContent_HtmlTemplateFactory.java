/*
 * Implements ITemplateFactory so callers get JiraIntegrationContent_HtmlTemplateComponent
 * instances without naming that class, with a new component on every call.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JiraIntegrationContent_HtmlTemplateFactory implements ITemplateFactory {
  public JiraIntegrationContent_HtmlTemplateFactory() {
  }

  /**
   * Yields a component named "JiraIntegrationContent" with no controller, parent or parameters;
   * onEnter later fills in isImporting.
   */
  public TemplateComponent create() {
    return new JiraIntegrationContent_HtmlTemplateComponent();
  }

  /**
   * Passes parent, template name and parameters straight to the matching constructor, which uses a
   * null action controller.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new JiraIntegrationContent_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
