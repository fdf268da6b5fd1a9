/*
 * Builds CantRemoveUserMessage_HtmlTemplateComponent instances for the template runtime, either
 * unattached or under a given parent with a name and parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CantRemoveUserMessage_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new CantRemoveUserMessage_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CantRemoveUserMessage_HtmlTemplateComponent(parent, name, params);
  }
}
