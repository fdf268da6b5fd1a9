package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates the Tag component standalone or as a named child of the given parent with its
 * parameters.
 */
public class Tag_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Tag_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Tag_RootHtmlTemplateComponent(parent, name, params);
  }
}
