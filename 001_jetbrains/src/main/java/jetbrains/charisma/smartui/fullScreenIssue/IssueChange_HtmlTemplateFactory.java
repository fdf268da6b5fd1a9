/*
 * Creates IssueChange_HtmlTemplateComponent instances, either standalone with the component's
 * default template name or as a child of a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueChange_HtmlTemplateFactory implements ITemplateFactory {

  public IssueChange_HtmlTemplateFactory() {

  }

  public TemplateComponent create() {
    return new IssueChange_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, name and parameters unchanged to the component's matching constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueChange_HtmlTemplateComponent(parent, name, params);
  }
}
