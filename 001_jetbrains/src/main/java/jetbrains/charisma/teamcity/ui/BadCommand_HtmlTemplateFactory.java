/*
 * Factory that creates BadCommand template components, either standalone or attached to a parent
 * template.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadCommand_HtmlTemplateFactory implements ITemplateFactory {
  public BadCommand_HtmlTemplateFactory() {
  }

  /**
   * Creates a component named "BadCommand" with no parent or parameters.
   */
  public TemplateComponent create() {
    return new BadCommand_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameters to the parent-attached constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadCommand_HtmlTemplateComponent(parent, name, params);
  }
}
