/*
 * Builds settings dialog components: the no-argument create gives a component named SettingsDialog
 * with no parent or controller, and the other create passes the parent, name and parameters
 * straight through.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SettingsDialog_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new SettingsDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SettingsDialog_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
