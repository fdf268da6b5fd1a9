/*
 * Builds UserGroup_HtmlTemplateComponent instances for the ITemplateFactory contract, either
 * standalone or attached to a parent component.
 */
package jetbrains.charisma.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UserGroup_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new UserGroup_HtmlTemplateComponent();
  }

  /**
   * Passes parent, refName and params straight to the component constructor, with no checks or
   * changes here.
   */
  public TemplateComponent create(TemplateComponent parent, String refName, Map<String, Object> params) {
    return new UserGroup_HtmlTemplateComponent(parent, refName, params);
  }
}
