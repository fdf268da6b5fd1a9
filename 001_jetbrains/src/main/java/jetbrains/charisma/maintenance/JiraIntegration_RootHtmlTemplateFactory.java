/*
 * Builds JiraIntegration root template components, either standalone or attached to a parent with
 * a name and parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JiraIntegration_RootHtmlTemplateFactory implements ITemplateFactory {
  public JiraIntegration_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JiraIntegration_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new JiraIntegration_RootHtmlTemplateComponent(parent, name, params);
  }
}
