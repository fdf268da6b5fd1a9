/*
 * Factory that builds HintOverview template components, either standalone with the default
 * template name or attached to a given parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HintOverview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new HintOverview_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HintOverview_HtmlTemplateComponent(parent, name, params);
  }
}
