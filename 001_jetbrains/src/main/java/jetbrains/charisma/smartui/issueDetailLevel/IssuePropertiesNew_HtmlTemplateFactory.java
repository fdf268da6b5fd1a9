/*
 * Supplies IssuePropertiesNew_HtmlTemplateComponent instances through ITemplateFactory, either
 * standalone under its default template name or attached to a parent with a given name and
 * parameter map.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePropertiesNew_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuePropertiesNew_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    return new IssuePropertiesNew_HtmlTemplateComponent(parentTemplateComponent, name, params);
  }
}
