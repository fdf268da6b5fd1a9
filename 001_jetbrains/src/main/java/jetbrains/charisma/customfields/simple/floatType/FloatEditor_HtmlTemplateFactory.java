/*
 * Creates FloatEditor template components, either standalone under the default "FloatEditor" name
 * or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FloatEditor_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new FloatEditor_HtmlTemplateComponent();
  }


  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FloatEditor_HtmlTemplateComponent(parent, name, params);
  }
}
