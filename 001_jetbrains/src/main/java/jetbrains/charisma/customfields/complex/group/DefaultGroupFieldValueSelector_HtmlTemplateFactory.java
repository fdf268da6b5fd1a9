/*
 * Creates the group default-value selector component for the template runtime: the no-argument
 * create gives a standalone component under the default template name, and the other attaches it
 * to a parent with the given name and parameters.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DefaultGroupFieldValueSelector_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new DefaultGroupFieldValueSelector_HtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DefaultGroupFieldValueSelector_HtmlTemplateComponent(parent, name, params);
  }
}
