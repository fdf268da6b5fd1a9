/*
 * Creates IssueCheckbox components. create() gives a standalone one, and the three-argument create
 * passes the parent, name and parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueCheckbox_HtmlTemplateFactory implements ITemplateFactory {
  public IssueCheckbox_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueCheckbox_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new IssueCheckbox_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
