/*
 * Subclasses implement step to take a typed character and return the next node. Each node carries
 * two functions of the DateLiteral being built: one gives the SimpleDateFormat pattern used for
 * suggestions and the other the format text shown to the user. A flag tells whether the node
 * belongs to the time part.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public abstract class DateNode {

  private final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat;
  private final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation;
  private final boolean time;

  public DateNode(_FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation, boolean time) {
    this.suggestionFormat = suggestionFormat;
    this.formatPresentation = formatPresentation;
    this.time = time;
  }

  public abstract DateNode step(char value, DateLiteral currentValue);

  public String getSuggestionFormat(DateLiteral d) {
    return suggestionFormat.invoke(d);
  }

  public String getFormatPresentation(DateLiteral d) {
    return formatPresentation.invoke(d);
  }

  /**
   * Returns false for every literal unless a subclass overrides it.
   */
  public boolean isFinal(DateLiteral data) {
    return false;
  }

  public boolean isTime() {
    return time;
  }

}
