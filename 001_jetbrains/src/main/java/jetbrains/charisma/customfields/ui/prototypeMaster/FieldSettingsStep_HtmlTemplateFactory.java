/*
 * Creates `FieldSettingsStep` template components, either on their own with the fixed template
 * name or under a parent with the given name and parameters.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FieldSettingsStep_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new FieldSettingsStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FieldSettingsStep_HtmlTemplateComponent(parent, name, params);
  }
}
