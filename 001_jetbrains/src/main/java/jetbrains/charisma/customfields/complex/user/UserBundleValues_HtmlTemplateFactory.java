/*
 * Supplies UserBundleValues_HtmlTemplateComponent instances to the template runtime through
 * ITemplateFactory, either standalone or under a parent component with a template node id and a
 * configuration map.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserBundleValues_HtmlTemplateFactory implements ITemplateFactory {
  public UserBundleValues_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UserBundleValues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateNodeId, Map<String, Object> configuration) {
    return new UserBundleValues_HtmlTemplateComponent(parent, templateNodeId, configuration);
  }
}
