/*
 * Creates PrintIssueComments_HtmlTemplateComponent instances: create() uses the no-argument
 * constructor, and the three-argument create passes the parent, component name and parameters to
 * the matching constructor.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssueComments_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintIssueComments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String componentName, Map<String, Object> params) {
    return new PrintIssueComments_HtmlTemplateComponent(parent, componentName, params);
  }
}
