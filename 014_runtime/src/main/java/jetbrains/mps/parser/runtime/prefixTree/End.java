/*
 * Terminal date node: takes no further character and is always final, so a path that reaches it
 * contributes values.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class End extends DateNode {
  public End(_FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation) {
    super(suggestionFormat, formatPresentation, true);
  }

  public DateNode step(char c, DateLiteral pos) {
    return null;
  }

  public boolean isFinal(DateLiteral pos) {
    return true;
  }
}
