/*
 * Creates ActiveItem template components for the template runtime through the ITemplateFactory
 * interface.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ActiveItem_HtmlTemplateFactory implements ITemplateFactory {
  public ActiveItem_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new ActiveItem_HtmlTemplateComponent();
  }
  /**
   * Passes parent, name and parameters straight to the matching constructor and sets no action
   * controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ActiveItem_HtmlTemplateComponent(parent, name, params);
  }
}
