/*
 * Creates CreateProject_RootHtmlTemplateComponent instances, either bare or attached to a parent
 * component, with the reference name and parameter map passed straight to the component's
 * constructor.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CreateProject_RootHtmlTemplateFactory implements ITemplateFactory {
  public CreateProject_RootHtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new CreateProject_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new CreateProject_RootHtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
