/*
 * A DateNode step that accepts one separator character and then passes to the next node. Its
 * finality is either fixed or decided from the literal parsed so far. The separator text comes
 * from a supplier invoked on every step, so it can change between calls.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class Separator extends DateNode {
  private final DateNode next;
  private final _FunctionTypes._return_P0_E0<? extends String> separator;
  private final boolean isFinal;
  private final _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> finalCondition;

  /**
   * Fixed finality; no condition is used.
   */
  public Separator(DateNode next, _FunctionTypes._return_P0_E0<? extends String> separator, boolean isFinal,
                   _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat,
                   _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation, boolean time) {
    this(next, separator, isFinal, null, suggestionFormat, formatPresentation, time);
  }

  /**
   * Finality comes only from the condition, since the flag is set to false.
   */
  public Separator(DateNode next, _FunctionTypes._return_P0_E0<? extends String> separator,
                   _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> finalCondition,
                   _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat,
                   _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation, boolean time) {
    this(next, separator, false, finalCondition, suggestionFormat, formatPresentation, time);
  }

  private Separator(DateNode next, _FunctionTypes._return_P0_E0<? extends String> separator, boolean isFinal,
                    _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> finalCondition,
                    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat,
                    _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation, boolean time) {
    super(suggestionFormat, formatPresentation, time);
    this.next = next;
    this.separator = separator;
    this.isFinal = isFinal;
    this.finalCondition = finalCondition;
  }

  public DateNode step(char c, DateLiteral data) {
    // Compares the input case-insensitively with only the first character of the separator, which
    // must be non-empty; a mismatch returns null rather than a node.
    return Character.toLowerCase(separator.invoke().charAt(0)) == Character.toLowerCase(c) ? next : null;
  }

  public boolean isFinal(DateLiteral literal) {
    // True if the condition holds or the fixed flag is set; with no condition only the flag
    // counts.
    return finalCondition != null && finalCondition.invoke(literal) || isFinal;
  }
}
