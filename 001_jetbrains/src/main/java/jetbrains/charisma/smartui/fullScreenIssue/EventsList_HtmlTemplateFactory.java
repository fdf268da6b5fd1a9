/*
 * Factory that creates EventsList template components, either standalone under the default
 * "EventsList" name or attached to a given parent with a caller-chosen name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EventsList_HtmlTemplateFactory implements ITemplateFactory {
  public EventsList_HtmlTemplateFactory() {
  }


  public TemplateComponent create() {
    return new EventsList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EventsList_HtmlTemplateComponent(parent, name, params);
  }
}
