/*
 * Factory that builds UsersBundles_HtmlTemplateComponent instances, either standalone under the
 * default "UsersBundles" template name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UsersBundles_HtmlTemplateFactory implements ITemplateFactory {
  public UsersBundles_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UsersBundles_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> requireParams) {
    return new UsersBundles_HtmlTemplateComponent(parent, name, requireParams);
  }
}
