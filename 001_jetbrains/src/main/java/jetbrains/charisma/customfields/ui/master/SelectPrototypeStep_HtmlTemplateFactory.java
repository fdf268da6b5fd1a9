/*
 * Creates SelectPrototypeStep_HtmlTemplateComponent instances for the template runtime, either
 * through the component's no-argument constructor or by passing a parent, a template name and
 * parameters straight to its constructor.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectPrototypeStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectPrototypeStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectPrototypeStep_HtmlTemplateComponent(parent, name, params);
  }
}
