/*
 * Factory that produces CommandList_HtmlTemplateComponent instances, either standalone under the
 * "CommandList" template name or attached to a parent with a name and parameters given by the
 * caller.
 */
package jetbrains.charisma.batch;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandList_HtmlTemplateFactory implements ITemplateFactory {
  public CommandList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CommandList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new CommandList_HtmlTemplateComponent(parent, name, parameters);
  }
}
