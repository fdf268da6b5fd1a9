/*
 * Creates HintContent template components for the template runtime: create() uses the default
 * "HintContent" name, while the other form passes parent, name and parameters, with no action
 * controller.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HintContent_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new HintContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HintContent_HtmlTemplateComponent(parent, name, params);
  }
}
