/*
 * Creates ViewSettingsDialog_HtmlTemplateComponent instances for the template runtime, either with
 * no arguments or bound to a parent component, a template name and a parameter map.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewSettingsDialog_HtmlTemplateFactory implements ITemplateFactory {

  public ViewSettingsDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ViewSettingsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewSettingsDialog_HtmlTemplateComponent(parent, name, params);
  }
}
