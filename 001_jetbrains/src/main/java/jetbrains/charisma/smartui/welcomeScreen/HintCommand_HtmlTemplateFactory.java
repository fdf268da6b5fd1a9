/*
 * Creates HintCommand template components, either standalone with the default name or as a named
 * child attached to a parent with the given parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HintCommand_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new HintCommand_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HintCommand_HtmlTemplateComponent(parent, name, params);
  }
}
