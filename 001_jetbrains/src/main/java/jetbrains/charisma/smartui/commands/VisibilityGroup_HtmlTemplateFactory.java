/*
 * Creates VisibilityGroup template components for the template runtime, either standalone under
 * the default name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VisibilityGroup_HtmlTemplateFactory implements ITemplateFactory {
  public VisibilityGroup_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new VisibilityGroup_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params on to the matching constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new VisibilityGroup_HtmlTemplateComponent(parent, name, params);
  }
}
