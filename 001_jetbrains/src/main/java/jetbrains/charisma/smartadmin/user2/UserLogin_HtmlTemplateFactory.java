/*
 * Supplies UserLogin template components: create() gives a root component named "UserLogin", and
 * the other form attaches one to a parent under the given name and parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserLogin_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new UserLogin_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new UserLogin_HtmlTemplateComponent(parent, name, params);
  }

}
