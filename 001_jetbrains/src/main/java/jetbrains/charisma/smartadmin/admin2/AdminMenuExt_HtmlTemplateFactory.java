/*
 * Creates AdminMenuExt template components for the template runtime through the ITemplateFactory
 * interface.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AdminMenuExt_HtmlTemplateFactory implements ITemplateFactory {
  public AdminMenuExt_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new AdminMenuExt_HtmlTemplateComponent();
  }
  /**
   * Forwards parent, name and parameters to the three-argument constructor, which sets no action
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AdminMenuExt_HtmlTemplateComponent(parent, name, params);
  }
}
