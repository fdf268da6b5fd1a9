package jetbrains.charisma.historyWatcher;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates the child component used for an issue's history, either with no arguments or for a given
 * parent, template name and parameter map.
 */
public class SecretIssueHistory_HtmlTemplateFactory implements ITemplateFactory {

  public SecretIssueHistory_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SecretIssueHistory_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new SecretIssueHistory_HtmlTemplateComponent(parent, name, templateParameters);
  }
}
