/*
 * Creates GravatarPanel components, either as a default standalone instance or under a parent with
 * the given name and parameters.
 */
package jetbrains.charisma.user.avatar;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class GravatarPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new GravatarPanel_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new GravatarPanel_HtmlTemplateComponent(parent, name, params);
  }
}
