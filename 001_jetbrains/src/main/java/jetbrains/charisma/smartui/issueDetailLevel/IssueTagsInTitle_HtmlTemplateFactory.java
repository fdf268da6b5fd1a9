/*
 * Builds IssueTagsInTitle template components for the runtime, either standalone or attached to a
 * parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueTagsInTitle_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new IssueTagsInTitle_HtmlTemplateComponent();
  }

  /**
   * Forwards parent, name and params unchanged to the component's three-argument constructor and
   * returns the new instance.
   */
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueTagsInTitle_HtmlTemplateComponent(parent, name, params);
  }
}
