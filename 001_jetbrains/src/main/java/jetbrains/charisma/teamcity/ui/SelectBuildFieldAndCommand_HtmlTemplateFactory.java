/*
 * Creates SelectBuildFieldAndCommand template components for the template framework, either with
 * the no-argument constructor or attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectBuildFieldAndCommand_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectBuildFieldAndCommand_HtmlTemplateComponent();
  }

  /**
   * Forwards the parent, name and parameters unchanged to the component's three-argument
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectBuildFieldAndCommand_HtmlTemplateComponent(parent, name, params);
  }
}
