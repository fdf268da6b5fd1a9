/*
 * Produces SelectAllIssues_HtmlTemplateComponent instances for the template runtime through
 * ITemplateFactory, either with that component's defaults or attached to a parent component under
 * a given template name and parameter map.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectAllIssues_HtmlTemplateFactory implements ITemplateFactory {
  public SelectAllIssues_HtmlTemplateFactory() {
  }

  /**
   * Uses the component's no-argument constructor, which fixes the template name as
   * "SelectAllIssues".
   */
  public TemplateComponent create() {
    return new SelectAllIssues_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectAllIssues_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
