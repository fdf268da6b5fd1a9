/*
 * Supplies the framework with new Workflows root template components: the no-argument create
 * builds a standalone one, and the other attaches it to a parent under a name with parameters.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Workflows_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Workflows_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Workflows_RootHtmlTemplateComponent(parent, name, params);
  }
}
