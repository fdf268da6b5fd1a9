/*
 * Creates IssueAttachmentDatePermittedGroup components. The no-argument create gives a standalone
 * one under its own template name. The three-argument create passes the parent, name and
 * parameters to the matching constructor.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentDatePermittedGroup_HtmlTemplateFactory implements ITemplateFactory {
  public IssueAttachmentDatePermittedGroup_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
