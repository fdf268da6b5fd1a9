/*
 * Supplies MailRuleMaintainer_HtmlTemplateComponent instances through ITemplateFactory: create()
 * yields a component with no parent named "MailRuleMaintainer", and create(parent, name, params)
 * attaches one under the given parent with that name and parameters.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailRuleMaintainer_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MailRuleMaintainer_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailRuleMaintainer_HtmlTemplateComponent(parent, name, params);
  }
}
