/*
 * Creates IssuePreview_HtmlTemplateComponent instances through the ITemplateFactory interface,
 * either standalone or attached to a parent component.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssuePreview_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssuePreview_HtmlTemplateComponent();
  }

  /**
   * Passes the parent component, name and parameter map unchanged to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssuePreview_HtmlTemplateComponent(parent, name, params);
  }
}
