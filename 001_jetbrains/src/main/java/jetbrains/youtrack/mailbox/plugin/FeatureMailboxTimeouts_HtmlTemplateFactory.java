/*
 * Factory for the timeouts notice component. The no-argument create uses the default template
 * name. The three-argument create attaches a new component to the given parent with the caller's
 * name and parameters, leaving the action controller null.
 */
package jetbrains.youtrack.mailbox.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FeatureMailboxTimeouts_HtmlTemplateFactory implements ITemplateFactory {
  public FeatureMailboxTimeouts_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new FeatureMailboxTimeouts_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParams) {
    return new FeatureMailboxTimeouts_HtmlTemplateComponent(parent, templateName, templateParams);
  }
}
