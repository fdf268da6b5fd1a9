/*
 * Factory for QuotedMessageText_HtmlTemplateComponent. create() uses the no-argument constructor,
 * and the other form passes the parent, selector and parameter map straight through.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class QuotedMessageText_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new QuotedMessageText_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String selector, Map<String, Object> map) {
    return new QuotedMessageText_HtmlTemplateComponent(parent, selector, map);
  }
}
