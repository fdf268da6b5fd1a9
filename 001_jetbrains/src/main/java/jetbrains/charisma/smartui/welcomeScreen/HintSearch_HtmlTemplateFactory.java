/*
 * Factory for HintSearch template components: the no-argument form uses the component's default
 * template name, and the other passes parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HintSearch_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new HintSearch_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HintSearch_HtmlTemplateComponent(parent, name, params);
  }
}
