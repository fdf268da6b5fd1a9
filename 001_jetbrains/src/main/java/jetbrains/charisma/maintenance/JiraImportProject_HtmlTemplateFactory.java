/*
 * Implements ITemplateFactory so callers get JiraImportProject_HtmlTemplateComponent instances
 * without naming that class, with a new component on every call.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JiraImportProject_HtmlTemplateFactory implements ITemplateFactory {
  public JiraImportProject_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JiraImportProject_HtmlTemplateComponent();
  }

  /**
   * Passes parent, template name and parameters straight to the matching constructor; create()
   * above uses the no-argument constructor instead.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new JiraImportProject_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
