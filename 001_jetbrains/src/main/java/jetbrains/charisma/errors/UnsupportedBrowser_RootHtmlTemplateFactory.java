/*
 * Creates UnsupportedBrowser_RootHtmlTemplateComponent instances for the template framework,
 * either with no arguments or attached to a parent under a given name, with the parameter map
 * passed straight through.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class UnsupportedBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public UnsupportedBrowser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new UnsupportedBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent __parent__, String __name__, Map<String, Object> __params__) {
    return new UnsupportedBrowser_RootHtmlTemplateComponent(__parent__, __name__, __params__);
  }
}
