/*
 * Factory that supplies DefaultUserFieldValueSelector template components: either bare with the
 * default template name, or attached to a given parent, name and parameters without an action
 * controller.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DefaultUserFieldValueSelector_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new DefaultUserFieldValueSelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DefaultUserFieldValueSelector_HtmlTemplateComponent(parent, name, params);
  }
}
