/*
 * Creates TeamcityChanges_HtmlTemplateComponent instances for the template runtime: the
 * no-argument form builds a standalone one, the other nests it under a parent component and
 * container with the given parameters.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityChanges_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new TeamcityChanges_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String parentContainer, Map<String, Object> nestedTemplateParams) {
    return new TeamcityChanges_HtmlTemplateComponent(templateComponent, parentContainer, nestedTemplateParams);
  }
}
