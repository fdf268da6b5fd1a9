/*
 * Factory that creates SimpleEmptyFieldStep components, either with the default template name or
 * attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimpleEmptyFieldStep_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SimpleEmptyFieldStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SimpleEmptyFieldStep_HtmlTemplateComponent(parent, name, params);
  }

}
