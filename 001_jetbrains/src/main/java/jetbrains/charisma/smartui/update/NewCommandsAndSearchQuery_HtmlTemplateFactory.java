/*
 * Creates NewCommandsAndSearchQuery components: create() uses the fixed template name, while
 * create(parent, name, params) builds a nested component that carries the caller's name and
 * parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewCommandsAndSearchQuery_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewCommandsAndSearchQuery_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new NewCommandsAndSearchQuery_HtmlTemplateComponent(parent, name, params);
  }
}
