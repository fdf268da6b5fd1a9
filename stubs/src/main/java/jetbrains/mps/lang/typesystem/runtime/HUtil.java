// Stand-in for the language workbench (not the original): a pattern matching nodes of a concept
// or its subconcepts.
package jetbrains.mps.lang.typesystem.runtime;

import jetbrains.mps.lang.pattern.IMatchingPattern;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class HUtil {
  public static IMatchingPattern createMatchingPatternByConceptFQName(final String conceptFqName) {
    return new IMatchingPattern() {
      public boolean match(SNode node) {
        return SNodeOperations.isInstanceOf(node, conceptFqName);
      }
    };
  }
}
