/*
 * A template factory that creates EditUserOwnRoles components. The no-argument create gives one
 * with the default template name and no parent, while the three-argument form attaches it to a
 * parent with the given name and parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditUserOwnRoles_HtmlTemplateFactory implements ITemplateFactory {
  public EditUserOwnRoles_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditUserOwnRoles_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new EditUserOwnRoles_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
