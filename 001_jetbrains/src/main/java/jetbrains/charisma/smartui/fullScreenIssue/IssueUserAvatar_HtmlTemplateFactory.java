/*
 * Builds a new IssueUserAvatar_HtmlTemplateComponent on each call, either with no context or bound
 * to a parent, name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueUserAvatar_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new IssueUserAvatar_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    // Passes all three arguments unchanged to the component constructor.
    return new IssueUserAvatar_HtmlTemplateComponent(parent, name, params);
  }
}
