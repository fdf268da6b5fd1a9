/*
 * Supplies User_RootHtmlTemplateComponent instances through the ITemplateFactory interface: the
 * no-argument create builds a bare component, while the three-argument create attaches a new
 * component to a parent under the given template name and parameter map.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class User_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new User_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    final User_RootHtmlTemplateComponent templateComponent = new User_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
    return templateComponent;
  }
}
