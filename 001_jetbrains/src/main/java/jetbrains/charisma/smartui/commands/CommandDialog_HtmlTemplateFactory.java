/*
 * Builds CommandDialog_HtmlTemplateComponent instances for the template framework, either
 * standalone or tied to a parent.
 */
package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandDialog_HtmlTemplateFactory implements ITemplateFactory {
  public CommandDialog_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new CommandDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandDialog_HtmlTemplateComponent(parent, name, params);
  }
}
