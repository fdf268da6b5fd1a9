/*
 * Factory that creates EditGroupRoles template components, either detached with the default
 * template name or attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditGroupRoles_HtmlTemplateFactory implements ITemplateFactory {

  public EditGroupRoles_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new EditGroupRoles_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new EditGroupRoles_HtmlTemplateComponent(parent, name, templateParameters);
  }

}
