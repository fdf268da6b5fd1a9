/*
 * Creates root-page template components for the secret refactoring page, either bare or bound to a
 * parent component, a name and a parameter map.
 */
package jetbrains.charisma.refactoring;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretRefactoringPage_RootHtmlTemplateFactory implements ITemplateFactory {
  public SecretRefactoringPage_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SecretRefactoringPage_RootHtmlTemplateComponent();
  }

  /**
   * Arguments go directly to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SecretRefactoringPage_RootHtmlTemplateComponent(parent, name, params);
  }
}
