package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates Projects_RootHtmlTemplateComponent instances, either bare or attached to a parent
 * component, with the reference name and parameter map passed straight to the component's
 * constructor.
 */
public class Projects_RootHtmlTemplateFactory implements ITemplateFactory {
  public Projects_RootHtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new Projects_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new Projects_RootHtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
