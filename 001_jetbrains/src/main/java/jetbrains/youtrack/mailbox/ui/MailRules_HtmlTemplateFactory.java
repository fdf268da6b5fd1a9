/*
 * Factory that creates the mail rules component, either as a default "MailRules" root with no
 * arguments or as a named child under a given parent with parameters.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailRules_HtmlTemplateFactory implements ITemplateFactory {
  public MailRules_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MailRules_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailRules_HtmlTemplateComponent(parent, name, params);
  }
}
