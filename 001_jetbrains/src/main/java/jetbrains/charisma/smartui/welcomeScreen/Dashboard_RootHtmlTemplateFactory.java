/*
 * Builds Dashboard root page components, either with no arguments or with a parent, name and
 * parameter map passed straight to the component's constructor.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Dashboard_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Dashboard_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Dashboard_RootHtmlTemplateComponent(parent, name, params);
  }
}
