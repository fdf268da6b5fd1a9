/*
 * Creates the script page component, either standalone with its default template name or under a
 * given parent with a given name and parameters.
 */
package jetbrains.charisma.batch;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class _IssueCreateScript_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new _IssueCreateScript_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new _IssueCreateScript_RootHtmlTemplateComponent(parent, name, params);
  }
}
