/*
 * Template factory for Search root components, returning a default instance or one attached to the
 * given parent, name and parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Search_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Search_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Search_RootHtmlTemplateComponent(parent, name, params);
  }
}
