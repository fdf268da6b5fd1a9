/*
 * Factory that creates FoundIssueCommentsChanges HTML template components, either standalone with
 * the default name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.notification;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FoundIssueCommentsChanges_HtmlTemplateFactory implements ITemplateFactory {
  public FoundIssueCommentsChanges_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new FoundIssueCommentsChanges_HtmlTemplateComponent();
  }

  /**
   * Arguments go unchanged to the matching component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new FoundIssueCommentsChanges_HtmlTemplateComponent(parent, templateName, params);
  }

}
