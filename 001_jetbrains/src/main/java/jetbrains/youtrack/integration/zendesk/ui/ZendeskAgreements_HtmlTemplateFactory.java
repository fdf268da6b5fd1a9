/*
 * Creates ZendeskAgreements template components for the template framework, either standalone or
 * under a parent with a name and parameters.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ZendeskAgreements_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ZendeskAgreements_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-based constructor, which passes a null action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ZendeskAgreements_HtmlTemplateComponent(parent, name, params);
  }
}
