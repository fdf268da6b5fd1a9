/*
 * Supplies StepsList_HtmlTemplateComponent instances to the template runtime, either through the
 * no-argument constructor or attached to a parent with a given name and parameter map.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StepsList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new StepsList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StepsList_HtmlTemplateComponent(parent, name, params);
  }
}
