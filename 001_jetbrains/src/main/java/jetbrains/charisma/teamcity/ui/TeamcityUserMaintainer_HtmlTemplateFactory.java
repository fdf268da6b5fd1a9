/*
 * Factory for TeamcityUserMaintainer template components: the no-argument create uses the default
 * template name, while the three-argument one attaches the component to the given parent with the
 * given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityUserMaintainer_HtmlTemplateFactory implements ITemplateFactory {

  public TeamcityUserMaintainer_HtmlTemplateFactory() {
  }


  public TemplateComponent create() {
    return new TeamcityUserMaintainer_HtmlTemplateComponent();
  }


  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new TeamcityUserMaintainer_HtmlTemplateComponent(parent, name, params);
  }

}
