/*
 * Supplies MailMappingState_HtmlTemplateComponent instances through ITemplateFactory: create()
 * uses the component's no-argument constructor, and create(parent, name, params) passes the parent
 * component, template name and parameter map straight through.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailMappingState_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MailMappingState_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailMappingState_HtmlTemplateComponent(parent, name, params);
  }
}
