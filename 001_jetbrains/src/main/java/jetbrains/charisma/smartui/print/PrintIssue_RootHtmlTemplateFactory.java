/*
 * Creates PrintIssue_RootHtmlTemplateComponent instances for the template runtime: the no-argument
 * form builds a standalone component, and the other attaches one to a parent with a name and
 * parameters.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssue_RootHtmlTemplateFactory implements ITemplateFactory {

  public PrintIssue_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new PrintIssue_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PrintIssue_RootHtmlTemplateComponent(parent, name, params);
  }
}
