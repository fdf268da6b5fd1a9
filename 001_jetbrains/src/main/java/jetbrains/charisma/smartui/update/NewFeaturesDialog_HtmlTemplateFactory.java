/*
 * Supplies the template framework with new NewFeaturesDialog_HtmlTemplateComponent instances,
 * either standalone with no arguments or attached to a parent component under a given name with a
 * parameter map.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewFeaturesDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewFeaturesDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new NewFeaturesDialog_HtmlTemplateComponent(parent, name, params);
  }
}
