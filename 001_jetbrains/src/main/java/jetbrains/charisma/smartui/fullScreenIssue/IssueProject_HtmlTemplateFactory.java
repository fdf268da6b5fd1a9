/*
 * Builds IssueProject_HtmlTemplateComponent instances, either standalone or as a named child of a
 * parent template.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueProject_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueProject_HtmlTemplateComponent();
  }

  /**
   * The parent, name and params go to the three-argument child constructor unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueProject_HtmlTemplateComponent(parent, name, params);
  }
}
