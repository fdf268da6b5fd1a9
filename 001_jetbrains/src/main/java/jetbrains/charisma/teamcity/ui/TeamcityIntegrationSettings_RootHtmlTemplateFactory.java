/*
 * Creates the root TeamCity integration settings component, either standalone under the default
 * template name or under a given parent with a given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityIntegrationSettings_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TeamcityIntegrationSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TeamcityIntegrationSettings_RootHtmlTemplateComponent(parent, name, params);
  }
}
