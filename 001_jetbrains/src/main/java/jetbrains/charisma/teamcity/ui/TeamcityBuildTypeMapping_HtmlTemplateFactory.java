/*
 * Hands out TeamcityBuildTypeMapping_HtmlTemplateComponent instances to the template runtime,
 * either standalone or under a given parent with a name and parameter map, the same shape the list
 * uses for each mapping row.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityBuildTypeMapping_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TeamcityBuildTypeMapping_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new TeamcityBuildTypeMapping_HtmlTemplateComponent(parent, name, params);
  }
}
