/*
 * Factory that creates Permission template components, either standalone with no arguments or
 * attached to a parent with a name and parameter map.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Permission_HtmlTemplateFactory implements ITemplateFactory {
  public Permission_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Permission_HtmlTemplateComponent();
  }

  /**
   * Uses the parent, name and parameters constructor, so the created component has no action
   * controller of its own.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Permission_HtmlTemplateComponent(parent, name, params);
  }
}
