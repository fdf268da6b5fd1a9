/*
 * Factory for IssueHistory template components: one standalone with the default name, or one
 * attached to a parent under the given id and parameters.
 */
package jetbrains.charisma.notification;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueHistory_HtmlTemplateFactory implements ITemplateFactory {
  public IssueHistory_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IssueHistory_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentComponent, String id, Map<String, Object> params) {
    return new IssueHistory_HtmlTemplateComponent(parentComponent, id, params);
  }
}
