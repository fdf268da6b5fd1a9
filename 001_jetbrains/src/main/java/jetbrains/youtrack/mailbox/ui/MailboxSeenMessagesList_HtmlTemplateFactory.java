/*
 * Creates MailboxSeenMessagesList template components for the framework, either standalone with
 * the default template name or under a given parent with a name and parameters.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailboxSeenMessagesList_HtmlTemplateFactory implements ITemplateFactory {
  public MailboxSeenMessagesList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MailboxSeenMessagesList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailboxSeenMessagesList_HtmlTemplateComponent(parent, name, params);
  }
}
