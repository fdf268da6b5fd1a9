/*
 * Creates the TextIndex root page component, either on its own or under a parent with a given name
 * and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TextIndex_RootHtmlTemplateFactory implements ITemplateFactory {

  public TextIndex_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TextIndex_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TextIndex_RootHtmlTemplateComponent(parent, name, params);
  }

}
