/*
 * Factory for YT5_HtmlTemplateComponent: create() returns a root instance named YT5 with null
 * controller and parent, while create(parent, name, params) uses the parent-based constructor.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class YT5_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new YT5_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new YT5_HtmlTemplateComponent(parent, name, params);
  }
}
