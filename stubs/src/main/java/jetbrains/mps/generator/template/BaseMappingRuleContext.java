// Stand-in for the language workbench (not the original): the context of a mapping rule's
// condition; a pattern rule's captured nodes are read by name.
package jetbrains.mps.generator.template;

import jetbrains.mps.lang.pattern.GeneratedMatchingPattern;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class BaseMappingRuleContext extends TemplateQueryContext {
  protected GeneratedMatchingPattern myPattern;

  public BaseMappingRuleContext(SNode node, SModel inputModel) {
    super(node, inputModel);
  }

  public Object getPatternVariable(String name) {
    return (myPattern == null ? null : myPattern.getFieldValue(name));
  }
}
