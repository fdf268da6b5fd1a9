/*
 * Factory that creates the issue attachment-and-date component, either standalone with its default
 * name or under a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentAndDate_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueAttachmentAndDate_HtmlTemplateComponent();
  }
  
  /**
   * Passes the arguments straight to the matching constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueAttachmentAndDate_HtmlTemplateComponent(parent, name, params);
  }
}
