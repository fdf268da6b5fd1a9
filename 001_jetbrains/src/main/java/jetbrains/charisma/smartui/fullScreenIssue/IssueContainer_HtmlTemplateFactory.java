/*
 * Creates IssueContainer_HtmlTemplateComponent instances, either standalone through the
 * no-argument constructor or as a child of a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueContainer_HtmlTemplateFactory implements ITemplateFactory {

  public IssueContainer_HtmlTemplateFactory() {

  }

  public TemplateComponent create() {
    return new IssueContainer_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameters unchanged to the component's matching constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueContainer_HtmlTemplateComponent(parent, name, params);
  }
}
