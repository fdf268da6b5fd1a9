/*
 * Builds IssueLinksTopToolbar_HtmlTemplateComponent instances, either standalone or as a named
 * child of a parent template.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinksTopToolbar_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new IssueLinksTopToolbar_HtmlTemplateComponent();
  }

  /**
   * The parent, name and params are handed to the component constructor as given, with no checks
   * here.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueLinksTopToolbar_HtmlTemplateComponent(parent, name, params);
  }
}
