/*
 * Builds VisibilityPanel_HtmlTemplateComponent instances through the ITemplateFactory interface,
 * either bare or bound to a parent.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VisibilityPanel_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new VisibilityPanel_HtmlTemplateComponent();
  }

  /**
   * Forwards parent, name and params unchanged to the component's constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new VisibilityPanel_HtmlTemplateComponent(parent, name, params);
  }
}
