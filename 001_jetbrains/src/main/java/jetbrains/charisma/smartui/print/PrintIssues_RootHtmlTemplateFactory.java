/*
 * Creates PrintIssues root template components, either bare or tied to a parent component with a
 * name and a parameter map, as ITemplateFactory requires.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssues_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new PrintIssues_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new PrintIssues_RootHtmlTemplateComponent(parent, name, params);
  }
}
