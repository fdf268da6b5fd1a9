/*
 * Creates AdminMenuItem template components for the template runtime through the ITemplateFactory
 * interface.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AdminMenuItem_HtmlTemplateFactory implements ITemplateFactory {
  public AdminMenuItem_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new AdminMenuItem_HtmlTemplateComponent();
  }
  /**
   * Forwards parent, name and parameters to the three-argument constructor, which sets no action
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AdminMenuItem_HtmlTemplateComponent(parent, name, params);
  }
}
