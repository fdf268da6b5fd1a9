/*
 * Creates the settings page's root template component, either detached under the fixed template
 * name or with a given parent, template name and parameter map.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;


public class Ring_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Ring_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new Ring_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
