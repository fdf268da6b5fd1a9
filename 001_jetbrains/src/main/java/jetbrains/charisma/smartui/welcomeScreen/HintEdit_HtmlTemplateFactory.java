/*
 * Creates HintEdit template components, either standalone under the default name or as a named
 * child of a parent with the given parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HintEdit_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new HintEdit_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HintEdit_HtmlTemplateComponent(parent, name, params);
  }
}
