/*
 * Creates AddGroupToBundleDialog template components, either with the default name and no parent,
 * or under a given parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddGroupToBundleDialog_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new AddGroupToBundleDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddGroupToBundleDialog_HtmlTemplateComponent(parent, name, params);
  }
}
