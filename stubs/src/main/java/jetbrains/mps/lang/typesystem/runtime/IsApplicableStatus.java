// Stand-in for the language workbench (not the original): whether a rule applies to a node, and
// the pattern it matched.
package jetbrains.mps.lang.typesystem.runtime;

import jetbrains.mps.lang.pattern.GeneratedMatchingPattern;

public class IsApplicableStatus {
  private final boolean myApplicable;
  private final GeneratedMatchingPattern myPattern;

  public IsApplicableStatus(boolean applicable, GeneratedMatchingPattern pattern) {
    myApplicable = applicable;
    myPattern = pattern;
  }

  public boolean isApplicable() {
    return myApplicable;
  }
}
