/*
 * Creates SelectProjectStep_HtmlTemplateComponent instances for the template runtime: the
 * no-argument create uses the component's default name with no parent, and the other create passes
 * parent, name and parameters through unchanged.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectProjectStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectProjectStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectProjectStep_HtmlTemplateComponent(parent, name, params);
  }
}
