/*
 * Creates CommandCommentPreview_HtmlTemplateComponent instances for the template framework, either
 * standalone or attached to a parent component under a given name and parameter map.
 */
package jetbrains.charisma.smartui.commands;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandCommentPreview_HtmlTemplateFactory implements ITemplateFactory {
  public CommandCommentPreview_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new CommandCommentPreview_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommandCommentPreview_HtmlTemplateComponent(parent, name, params);
  }
}
