// Stand-in for the language workbench (not the original): the context of a pattern rule.
package jetbrains.mps.generator.template;

import jetbrains.mps.lang.pattern.GeneratedMatchingPattern;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class PatternRuleContext extends BaseMappingRuleContext {
  public PatternRuleContext(SNode node, SModel inputModel) {
    super(node, inputModel);
  }

  public void createPatternContext(GeneratedMatchingPattern pattern) {
    myPattern = pattern;
  }
}
