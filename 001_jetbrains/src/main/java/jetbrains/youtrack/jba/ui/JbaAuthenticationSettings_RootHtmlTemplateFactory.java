/*
 * Supplies the settings page component, either standalone or attached to a parent under a given
 * ref with parameters.
 */
package jetbrains.youtrack.jba.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JbaAuthenticationSettings_RootHtmlTemplateFactory implements ITemplateFactory {
  public JbaAuthenticationSettings_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JbaAuthenticationSettings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refToParent, Map<String, Object> templateParameters) {
    return new JbaAuthenticationSettings_RootHtmlTemplateComponent(parentTemplateComponent, refToParent, templateParameters);
  }
}
