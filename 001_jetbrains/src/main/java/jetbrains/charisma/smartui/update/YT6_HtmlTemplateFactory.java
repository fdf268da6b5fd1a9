/*
 * Factory for YT6_HtmlTemplateComponent with the same two paths: each call returns a new instance,
 * either with no arguments or built from the given parent, template name and parameter map.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class YT6_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new YT6_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new YT6_HtmlTemplateComponent(parent, name, params);
  }
}
