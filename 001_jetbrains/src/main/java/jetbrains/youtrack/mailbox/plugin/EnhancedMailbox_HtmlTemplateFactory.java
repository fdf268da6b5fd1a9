/*
 * Factory for the announcement template component, either standalone under its default name or
 * attached to a parent with a caller-given name and parameters. Each call builds a new instance.
 */
package jetbrains.youtrack.mailbox.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EnhancedMailbox_HtmlTemplateFactory implements ITemplateFactory {
  public EnhancedMailbox_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new EnhancedMailbox_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParams) {
    return new EnhancedMailbox_HtmlTemplateComponent(parent, templateName, templateParams);
  }
}
