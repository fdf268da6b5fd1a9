/*
 * Builds SelectTeamcityProject template components, either standalone under the default template
 * name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectTeamcityProject_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectTeamcityProject_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectTeamcityProject_HtmlTemplateComponent(parent, name, params);
  }
}
