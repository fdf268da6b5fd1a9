/*
 * Creates EditMailRuleDialog_HtmlTemplateComponent instances for the template runtime, either with
 * no arguments or with the given parent, template name and parameters passed straight to its
 * constructor.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditMailRuleDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditMailRuleDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName,
      Map<String, Object> templateParameters) {
    return new EditMailRuleDialog_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
