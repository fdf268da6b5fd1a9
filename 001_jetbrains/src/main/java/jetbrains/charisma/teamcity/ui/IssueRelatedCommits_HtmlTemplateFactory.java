/*
 * Creates IssueRelatedCommits template components for the template framework, either standalone
 * under the default template name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueRelatedCommits_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueRelatedCommits_HtmlTemplateComponent();
  }

  /**
   * Uses the parent-taking constructor, so the created panel becomes a child in the parent's
   * component tree.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueRelatedCommits_HtmlTemplateComponent(parent, name, params);
  }
}
