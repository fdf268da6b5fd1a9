/*
 * Supplies ProductsSelector_HtmlTemplateComponent instances through the ITemplateFactory
 * interface, either with no arguments or attached under a parent template, with the name and
 * parameter map passed straight through to the component's constructor.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProductsSelector_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new ProductsSelector_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent templateParent, String templateName, Map<String, Object> templateParameters) {
    return new ProductsSelector_HtmlTemplateComponent(templateParent, templateName, templateParameters);
  }
}
