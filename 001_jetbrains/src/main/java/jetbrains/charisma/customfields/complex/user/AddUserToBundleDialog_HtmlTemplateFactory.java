/*
 * Creates the add-user dialog component. The no-argument create uses the component's fixed
 * template name and no parent, while the three-argument create passes parent, name and parameters
 * straight to the matching constructor.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddUserToBundleDialog_HtmlTemplateFactory implements ITemplateFactory {
  public AddUserToBundleDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AddUserToBundleDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AddUserToBundleDialog_HtmlTemplateComponent(parent, name, params);
  }
}
