/*
 * Builds UserActions template components: the no-argument create uses the default "UserActions"
 * template name, and the three-argument create passes the parent, name and parameters through.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserActions_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserActions_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserActions_HtmlTemplateComponent(parent, name, params);
  }
}
