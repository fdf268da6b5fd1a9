/*
 * Factory for the "WatchFolder" template component: it builds the component either with default
 * settings or under a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WatchFolder_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new WatchFolder_HtmlTemplateComponent();
  }

  /**
   * Passes all three arguments straight to the matching component constructor.
   */
  @Override
  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new WatchFolder_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }

}
