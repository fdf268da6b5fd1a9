/*
 * Builds UserSearches template components: create() uses the component's no-argument constructor,
 * and create(parent, name, params) forwards all three to the matching constructor.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserSearches_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserSearches_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserSearches_HtmlTemplateComponent(parent, name, params);
  }
}
