/*
 * Creates EditAutoReplyRegexes components for the template runtime: the no-argument create uses
 * the fixed template name with no parent, and the other create passes parent, name and parameters
 * to the matching constructor.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditAutoReplyRegexes_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditAutoReplyRegexes_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName,
      Map<String, Object> templateParameters) {
    return new EditAutoReplyRegexes_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
