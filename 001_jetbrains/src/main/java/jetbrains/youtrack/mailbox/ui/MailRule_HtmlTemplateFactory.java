/*
 * Creates MailRule row components: either standalone with the default "MailRule" template name, or
 * attached to a given parent with a given name and parameters.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailRule_HtmlTemplateFactory implements ITemplateFactory {

  public MailRule_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MailRule_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailRule_HtmlTemplateComponent(parent, name, params);
  }
}
