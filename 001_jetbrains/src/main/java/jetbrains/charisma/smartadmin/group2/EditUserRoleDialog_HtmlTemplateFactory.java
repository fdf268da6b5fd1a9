/*
 * Factory that creates EditUserRoleDialog template components, the dialog used by the group roles
 * panel, either with no arguments or attached to a parent under a given name with parameters.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditUserRoleDialog_HtmlTemplateFactory implements ITemplateFactory {

  public EditUserRoleDialog_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new EditUserRoleDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new EditUserRoleDialog_HtmlTemplateComponent(parent, name, templateParameters);
  }

}
