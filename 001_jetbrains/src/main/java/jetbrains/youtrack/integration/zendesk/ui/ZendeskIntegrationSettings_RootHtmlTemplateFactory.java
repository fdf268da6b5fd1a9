/*
 * Creates the root settings template component, either with its default name and no parameters, or
 * under a given parent, name and parameter map.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ZendeskIntegrationSettings_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ZendeskIntegrationSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ZendeskIntegrationSettings_RootHtmlTemplateComponent(parent, name, params);
  }
}
