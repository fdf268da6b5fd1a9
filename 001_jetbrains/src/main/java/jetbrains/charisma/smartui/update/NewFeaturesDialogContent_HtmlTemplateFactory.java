/*
 * Creates the features panel component. The no-argument create uses its default template name, and
 * the three-argument create attaches it to the given parent under the given name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewFeaturesDialogContent_HtmlTemplateFactory implements ITemplateFactory {
  
  public NewFeaturesDialogContent_HtmlTemplateFactory() {
  }
  
  @Override
  public TemplateComponent create() {
    return new NewFeaturesDialogContent_HtmlTemplateComponent();
  }
  
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new NewFeaturesDialogContent_HtmlTemplateComponent(parent, name, params);
  }
}
