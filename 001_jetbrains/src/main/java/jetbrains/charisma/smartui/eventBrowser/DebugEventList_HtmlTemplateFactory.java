/*
 * Factory that makes DebugEventList components, either standalone with the default name or
 * attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DebugEventList_HtmlTemplateFactory implements ITemplateFactory {
  public DebugEventList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new DebugEventList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name,
      Map<String, Object> params) {
    return new DebugEventList_HtmlTemplateComponent(parent, name, params);
  }
}
