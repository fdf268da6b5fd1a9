/*
 * Supplies ViewWorkflow_RootHtmlTemplateComponent instances to the template runtime, either bare
 * or attached to a parent component under a given name with a parameter map.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewWorkflow_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ViewWorkflow_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ViewWorkflow_RootHtmlTemplateComponent(parent, name, params);
  }

}
