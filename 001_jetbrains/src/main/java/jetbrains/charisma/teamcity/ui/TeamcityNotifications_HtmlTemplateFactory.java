/*
 * Creates TeamcityNotifications template components for the template runtime through the
 * ITemplateFactory interface. The no-argument create uses the component's default template name.
 * The three-argument create passes parent, name and parameters straight to the matching
 * constructor.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TeamcityNotifications_HtmlTemplateFactory implements ITemplateFactory {
  public TeamcityNotifications_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TeamcityNotifications_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TeamcityNotifications_HtmlTemplateComponent(parent, name, params);
  }
}
