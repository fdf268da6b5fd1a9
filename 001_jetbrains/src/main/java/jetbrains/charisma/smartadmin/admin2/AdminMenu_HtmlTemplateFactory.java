/*
 * Creates AdminMenu template components for the template runtime through the ITemplateFactory
 * interface.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AdminMenu_HtmlTemplateFactory implements ITemplateFactory {
  public AdminMenu_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new AdminMenu_HtmlTemplateComponent();
  }
  /**
   * Passes parent, name and parameters straight to the matching AdminMenu constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AdminMenu_HtmlTemplateComponent(parent, name, params);
  }
}
