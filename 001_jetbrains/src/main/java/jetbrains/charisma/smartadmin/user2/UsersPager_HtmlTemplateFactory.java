/*
 * Creates UsersPager template components: the no-argument form builds a root component named
 * "UsersPager", the other attaches one under a parent with the given name and parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UsersPager_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new UsersPager_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    return new UsersPager_HtmlTemplateComponent(parentTemplateComponent, name, params);
  }


}
