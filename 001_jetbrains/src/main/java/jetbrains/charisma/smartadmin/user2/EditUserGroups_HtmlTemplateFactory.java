/*
 * Builds EditUserGroups_HtmlTemplateComponent instances for the template runtime, either
 * unattached or under a given parent with a name and parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditUserGroups_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditUserGroups_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditUserGroups_HtmlTemplateComponent(parent, name, params);
  }
}
