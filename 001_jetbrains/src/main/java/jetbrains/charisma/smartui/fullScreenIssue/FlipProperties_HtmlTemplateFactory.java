/*
 * Builds FlipProperties_HtmlTemplateComponent instances for the template runtime, either
 * standalone or attached to a parent with a name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FlipProperties_HtmlTemplateFactory implements ITemplateFactory {

  /**
   * Uses the no-argument constructor, so no parent, name or parameters are given.
   */
  public TemplateComponent create() {
    return new FlipProperties_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FlipProperties_HtmlTemplateComponent(parent, name, params);
  }
}
