/*
 * Creates EventBrowser root template components, either without a parent or attached to a given
 * parent with a name and parameters.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EventBrowser_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    // Uses the no-argument constructor, whose template name is "EventBrowser".
    return new EventBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new EventBrowser_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
