/*
 * Supplies WatchFolderNotifications_HtmlTemplateComponent instances to the template runtime. The
 * no-argument create relies on the component's default template name "WatchFolderNotifications",
 * while the three-argument create binds the component to a parent, a template name and a parameter
 * map.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFolderNotifications_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new WatchFolderNotifications_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    final WatchFolderNotifications_HtmlTemplateComponent templateComponent = new WatchFolderNotifications_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
    return templateComponent;
  }
}
