/*
 * Factory for the Groups root template component: create() uses its no-argument constructor, while
 * create(parent, name, params) forwards all three.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Groups_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Groups_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Groups_RootHtmlTemplateComponent(parent, name, params);
  }
}
