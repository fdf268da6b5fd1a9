/*
 * Lets the template framework create NewFeaturesPopup_HtmlTemplateComponent instances: the
 * no-argument form builds a standalone popup named "NewFeaturesPopup", and the other attaches one
 * to a parent under a given name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewFeaturesPopup_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewFeaturesPopup_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new NewFeaturesPopup_HtmlTemplateComponent(parent, name, params);
  }
}
