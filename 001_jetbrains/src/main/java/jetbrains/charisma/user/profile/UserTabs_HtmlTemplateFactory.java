/*
 * Builds UserTabs components for the template runtime: the no-argument form uses the default name
 * "UserTabs", and the other form attaches the component to the given parent with the given name
 * and parameters.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserTabs_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new UserTabs_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserTabs_HtmlTemplateComponent(parent, name, params);
  }
}
