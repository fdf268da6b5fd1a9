/*
 * Creates SelectFieldTypeStep_HtmlTemplateComponent instances for the template runtime, either
 * with no arguments or as a child under the given parent, tag name and parameters.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectFieldTypeStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectFieldTypeStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String tagName, Map<String, Object> parameters) {
    return new SelectFieldTypeStep_HtmlTemplateComponent(parent, tagName, parameters);
  }
}
