/*
 * Creates EditWorkflowInternal root template components for the framework, either unattached with
 * defaults or attached to a given parent under a name with a parameter map.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditWorkflowInternal_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditWorkflowInternal_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditWorkflowInternal_RootHtmlTemplateComponent(parent, name, params);
  }
}
