/*
 * Creates the dialog's template component, either with its fixed default template name or under a
 * given parent, name and parameter map. No controller is passed on either path.
 */
package jetbrains.youtrack.jba.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TestJbaSettingsDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TestJbaSettingsDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TestJbaSettingsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TestJbaSettingsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
