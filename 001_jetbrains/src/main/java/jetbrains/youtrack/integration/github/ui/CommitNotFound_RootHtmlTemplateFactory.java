/*
 * Creates CommitNotFound_RootHtmlTemplateComponent instances for the template framework, either
 * standalone through the no-argument create or attached to a parent with a name and parameter map.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommitNotFound_RootHtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new CommitNotFound_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new CommitNotFound_RootHtmlTemplateComponent(parent, name, params);
  }
}
