/*
 * Creates FieldSettingsBreadcrumb template components: the no-argument form uses the default
 * template name, and the three-argument form passes the parent, name and parameter map through
 * unchanged.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FieldSettingsBreadcrumb_HtmlTemplateFactory implements ITemplateFactory {
  public FieldSettingsBreadcrumb_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FieldSettingsBreadcrumb_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FieldSettingsBreadcrumb_HtmlTemplateComponent(parent, name, params);
  }
}
