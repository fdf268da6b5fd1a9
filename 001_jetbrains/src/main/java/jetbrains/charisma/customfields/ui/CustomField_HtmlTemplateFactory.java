/*
 * A factory that creates CustomField_HtmlTemplateComponent instances through its no-argument
 * constructor or its parent, name and parameter-map constructor.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomField_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new CustomField_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CustomField_HtmlTemplateComponent(parent, name, params);
  }

}
