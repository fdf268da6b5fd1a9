/*
 * Builds SingleUserSelectorEditor_HtmlTemplateComponent instances for the template framework. The
 * no-argument create uses the default template name with no parent, and the other create passes
 * parent, name and parameters straight through.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleUserSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public SingleUserSelectorEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SingleUserSelectorEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleUserSelectorEditor_HtmlTemplateComponent(parent, name, params);
  }
}
