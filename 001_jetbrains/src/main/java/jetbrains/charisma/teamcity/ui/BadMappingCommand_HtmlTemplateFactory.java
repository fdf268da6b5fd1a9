/*
 * Builds BadMappingCommand_HtmlTemplateComponent instances for the template runtime, either
 * standalone or attached to a parent component.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadMappingCommand_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BadMappingCommand_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params to the component constructor without checking them here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadMappingCommand_HtmlTemplateComponent(parent, name, params);
  }
}
