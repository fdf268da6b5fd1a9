/*
 * Creates EditProject_RootHtmlTemplateComponent instances, either bare or attached to a parent
 * component, with the reference name and parameter map passed straight to the component's
 * constructor.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditProject_RootHtmlTemplateFactory implements ITemplateFactory {
  public EditProject_RootHtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new EditProject_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new EditProject_RootHtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
