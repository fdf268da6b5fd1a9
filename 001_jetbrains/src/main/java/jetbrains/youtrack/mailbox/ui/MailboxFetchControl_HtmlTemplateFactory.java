/*
 * Creates MailboxFetchControl components for the template runtime. The no-argument create uses the
 * default name with no parameters, and the other create forwards the parent prototype, name and
 * params unchanged.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailboxFetchControl_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new jetbrains.youtrack.mailbox.ui.MailboxFetchControl_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentPrototype, String name, Map<String, Object> params) {
    return new jetbrains.youtrack.mailbox.ui.MailboxFetchControl_HtmlTemplateComponent(parentPrototype, name, params);
  }
}
