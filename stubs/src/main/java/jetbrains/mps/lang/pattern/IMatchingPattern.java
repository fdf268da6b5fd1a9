// Stand-in for the language workbench (not the original): a pattern over nodes.
package jetbrains.mps.lang.pattern;

import jetbrains.mps.smodel.SNode;

public interface IMatchingPattern {
  boolean match(SNode node);
}
