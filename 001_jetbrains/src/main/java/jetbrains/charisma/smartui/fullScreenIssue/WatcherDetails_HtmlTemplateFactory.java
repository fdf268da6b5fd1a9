/*
 * Creates WatcherDetails template components, either standalone with the default template name or
 * attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatcherDetails_HtmlTemplateFactory implements ITemplateFactory {

  public WatcherDetails_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    // No parent or parameters, so the component uses the "WatcherDetails" name.
    return new WatcherDetails_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    // Passes parent, name and parameters straight to the matching component constructor.
    return new WatcherDetails_HtmlTemplateComponent(parent, name, params);
  }
}
