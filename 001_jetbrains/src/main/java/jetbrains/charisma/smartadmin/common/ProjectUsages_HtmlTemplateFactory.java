/*
 * Builds ProjectUsages_HtmlTemplateComponent instances for the template runtime, either standalone
 * or attached to a parent component with a template name and parameter map.
 */
package jetbrains.charisma.smartadmin.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectUsages_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ProjectUsages_HtmlTemplateComponent();
  }

  /**
   * Passes all three arguments unchanged to the component constructor, without checking them for
   * null.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new ProjectUsages_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
