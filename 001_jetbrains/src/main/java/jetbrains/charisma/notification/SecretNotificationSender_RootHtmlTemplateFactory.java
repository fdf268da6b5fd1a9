/*
 * Factory for the SecretNotificationSender root template component: the no-argument form creates
 * one with default settings, and the other attaches one to a parent under the given id and
 * parameters.
 */
package jetbrains.charisma.notification;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretNotificationSender_RootHtmlTemplateFactory implements ITemplateFactory {
  public SecretNotificationSender_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SecretNotificationSender_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentComponent, String id, Map<String, Object> params) {
    return new SecretNotificationSender_RootHtmlTemplateComponent(parentComponent, id, params);
  }
}
