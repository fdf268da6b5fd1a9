/*
 * Template factory for NewIssueMenuItem components: the no-argument create uses the component's
 * defaults, and the other passes the parent, name and parameters through.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewIssueMenuItem_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewIssueMenuItem_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NewIssueMenuItem_HtmlTemplateComponent(parent, name, params);
  }
}
