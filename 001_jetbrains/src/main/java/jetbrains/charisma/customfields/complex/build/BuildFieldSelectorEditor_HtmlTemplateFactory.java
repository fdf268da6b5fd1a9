/*
 * Creates a new BuildFieldSelectorEditor_HtmlTemplateComponent for each request made through
 * ITemplateFactory, either standalone or nested under a parent.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildFieldSelectorEditor_HtmlTemplateFactory implements ITemplateFactory {

  /**
   * Builds a component with no parent, name or parameters.
   */
  public TemplateComponent create() {
    return new BuildFieldSelectorEditor_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params unchanged to the component's constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BuildFieldSelectorEditor_HtmlTemplateComponent(parent, name, params);
  }
}
