/*
 * Creates Issue_RootHtmlTemplateComponent instances for the template runtime, either standalone or
 * attached to a parent component with a kid name and parameters; each call returns a new instance.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Issue_RootHtmlTemplateFactory implements ITemplateFactory {

  public Issue_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Issue_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String kid, Map<String, Object> params) {
    return new Issue_RootHtmlTemplateComponent(parent, kid, params);
  }
}
