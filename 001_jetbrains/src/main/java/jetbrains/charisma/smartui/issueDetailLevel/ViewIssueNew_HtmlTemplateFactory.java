/*
 * Factory that builds ViewIssueNew_HtmlTemplateComponent instances, either with default settings
 * or bound to a given parent, declaration name and parameter map.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewIssueNew_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ViewIssueNew_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String templateDeclName, Map<String, Object> templateParameters) {
    return new ViewIssueNew_HtmlTemplateComponent(parent, templateDeclName, templateParameters);
  }
}
