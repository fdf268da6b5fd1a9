package jetbrains.charisma.smartui.newIssueRoot;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates the NewIssue component standalone or as a named child of the given parent with its
 * parameters.
 */
public class NewIssue_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewIssue_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NewIssue_RootHtmlTemplateComponent(parent, name, params);
  }
}
