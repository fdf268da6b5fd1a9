/*
 * Builds MultiGroupSelectorEditor_HtmlTemplateComponent instances for the ITemplateFactory
 * interface, either standalone or attached to a parent component.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiGroupSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {
  public MultiGroupSelectorEditor_HtmlTemplateFactory() {
  }

  /**
   * Creates a component without a parent, name or parameters.
   */
  public TemplateComponent create() {
    return new MultiGroupSelectorEditor_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameter map unchanged to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> params) {
    return new MultiGroupSelectorEditor_HtmlTemplateComponent(parentTemplateComponent, componentName, params);
  }
}
