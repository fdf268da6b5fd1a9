/*
 * Creates Settings page components. The no-argument form uses the default name Settings, and the
 * other form passes parent, name and parameters straight to the matching constructor.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Settings_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Settings_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Settings_RootHtmlTemplateComponent(parent, name, params);
  }
}
