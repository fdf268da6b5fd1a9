/*
 * Builds UserBundleContent_HtmlTemplateComponent instances for the template framework, either with
 * no arguments or by passing the parent component, template name and parameter map straight to its
 * constructor.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserBundleContent_HtmlTemplateFactory implements ITemplateFactory {
  public UserBundleContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UserBundleContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserBundleContent_HtmlTemplateComponent(parent, name, params);
  }
}
