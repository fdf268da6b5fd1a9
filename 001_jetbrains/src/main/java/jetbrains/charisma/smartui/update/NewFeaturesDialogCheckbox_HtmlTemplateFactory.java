/*
 * Creates the checkbox template component. The no-argument create uses the component's default
 * template name, and the three-argument create attaches it to the given parent under the given
 * name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewFeaturesDialogCheckbox_HtmlTemplateFactory implements ITemplateFactory {
  
  public NewFeaturesDialogCheckbox_HtmlTemplateFactory() {
  }
  
  @Override
  public TemplateComponent create() {
    return new NewFeaturesDialogCheckbox_HtmlTemplateComponent();
  }
  
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new NewFeaturesDialogCheckbox_HtmlTemplateComponent(parent, name, params);
  }
}
