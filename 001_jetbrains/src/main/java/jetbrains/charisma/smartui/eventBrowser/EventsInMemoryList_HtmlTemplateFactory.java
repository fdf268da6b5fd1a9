/*
 * Creates EventsInMemoryList components: with no arguments a standalone one under the default
 * template name, otherwise one attached to the given parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EventsInMemoryList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EventsInMemoryList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EventsInMemoryList_HtmlTemplateComponent(parent, name, params);
  }
}
