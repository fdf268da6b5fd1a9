/*
 * Factory that builds TeamcityServers template components, either standalone with the default
 * template name or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityServers_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TeamcityServers_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TeamcityServers_HtmlTemplateComponent(parent, name, params);
  }
}
