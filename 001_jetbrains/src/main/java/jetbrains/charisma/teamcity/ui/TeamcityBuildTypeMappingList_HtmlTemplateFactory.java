/*
 * Hands out list components to the template runtime through ITemplateFactory: one standalone under
 * the default template name, the other attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityBuildTypeMappingList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new TeamcityBuildTypeMappingList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new TeamcityBuildTypeMappingList_HtmlTemplateComponent(parent, name, params);
  }
}
