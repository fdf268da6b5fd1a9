/*
 * Builds IssuePermittedGroupIcon template components for the template runtime, either standalone
 * or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePermittedGroupIcon_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and params straight to the matching three-argument constructor, which
   * leaves the action controller null.
   */
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssuePermittedGroupIcon_HtmlTemplateComponent(parent, name, params);
  }
}
