/*
 * Lets the template runtime create ManageNotifications components, either standalone with the
 * default template name or as a named child of a parent with the given parameters.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ManageNotifications_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ManageNotifications_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new ManageNotifications_HtmlTemplateComponent(parent, templateName, templateParameters);
  }
}
