/*
 * Creates TimeIntervalPicker components, either standalone with no arguments or under a given
 * parent with a name and a parameter map.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TimeIntervalPicker_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TimeIntervalPicker_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TimeIntervalPicker_HtmlTemplateComponent(parent, name, params);
  }
}
