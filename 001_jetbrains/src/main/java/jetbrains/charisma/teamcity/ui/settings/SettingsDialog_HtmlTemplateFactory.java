/*
 * Creates SettingsDialog_HtmlTemplateComponent instances for the template runtime: the no-argument
 * form builds a top-level dialog in the SettingsDialog container, the other nests it under a
 * parent component and container.
 */
package jetbrains.charisma.teamcity.ui.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SettingsDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SettingsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String parentContainer, Map<String, Object> nestedTemplateParams) {
    return new SettingsDialog_HtmlTemplateComponent(templateComponent, parentContainer, nestedTemplateParams);
  }
}
