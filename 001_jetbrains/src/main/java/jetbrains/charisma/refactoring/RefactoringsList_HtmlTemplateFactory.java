/*
 * Creates refactorings-list template components through an ITemplateFactory, either bare or bound
 * to a parent, a name and a parameter map.
 */
package jetbrains.charisma.refactoring;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RefactoringsList_HtmlTemplateFactory implements ITemplateFactory {
  public RefactoringsList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new RefactoringsList_HtmlTemplateComponent();
  }

  /**
   * Parent, name and params go straight to the component constructor unchanged.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RefactoringsList_HtmlTemplateComponent(parent, name, params);
  }
}
