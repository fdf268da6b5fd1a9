/*
 * Creates SecretNotificationSender page components, either with no arguments or under a given
 * parent with a name and a parameter map.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretNotificationSender_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SecretNotificationSender_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SecretNotificationSender_RootHtmlTemplateComponent(parent, name, params);
  }
}
