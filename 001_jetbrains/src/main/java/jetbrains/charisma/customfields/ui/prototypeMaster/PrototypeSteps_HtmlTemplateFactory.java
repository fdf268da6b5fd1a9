/*
 * Creates PrototypeSteps_HtmlTemplateComponent instances, either standalone under the template
 * name "PrototypeSteps" or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrototypeSteps_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new PrototypeSteps_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrototypeSteps_HtmlTemplateComponent(parent, name, params);
  }


}
