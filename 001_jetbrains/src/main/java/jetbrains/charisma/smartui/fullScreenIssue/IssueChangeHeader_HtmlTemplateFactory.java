/*
 * Creates IssueChangeHeader_HtmlTemplateComponent instances, either standalone with the default
 * template name or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueChangeHeader_HtmlTemplateFactory implements ITemplateFactory {

  public IssueChangeHeader_HtmlTemplateFactory() {

  }

  public TemplateComponent create() {
    return new IssueChangeHeader_HtmlTemplateComponent();
  }

  /**
   * The parent, name and parameters are handed straight to the component's three-argument
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueChangeHeader_HtmlTemplateComponent(parent, name, params);
  }
}
