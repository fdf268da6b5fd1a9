/*
 * Creates DefaultFieldValueSelector components, either standalone under the default template name
 * or attached to a given parent with a name and template parameters.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DefaultFieldValueSelector_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DefaultFieldValueSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DefaultFieldValueSelector_HtmlTemplateComponent(parent, name, params);
  }
}
