/*
 * Creates root SslManagement template components for the template runtime, either with default
 * settings or under a given parent, name and parameters.
 */
package jetbrains.youtrack.ssl.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SslManagement_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SslManagement_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    // Only the parent, name and parameters are passed; no action controller is attached here.
    return new SslManagement_RootHtmlTemplateComponent(parent, name, params);
  }
}
