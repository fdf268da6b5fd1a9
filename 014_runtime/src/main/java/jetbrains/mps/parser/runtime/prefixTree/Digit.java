/*
 * One digit position in the date chain: a character in range is stored into the literal at
 * dataIndex, and if the optional check on the whole literal passes the path moves on to next.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class Digit extends DateNode {
  private final DateNode next;
  private final int min;
  private final int max;
  private final int dataIndex;
  private final _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> checkValue;

  public Digit(final DateNode next, int dataIndex, int min, int max, _FunctionTypes._return_P1_E0<? extends Boolean, ? super DateLiteral> checkValue, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> suggestionFormat, _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> formatPresentation) {
    super(suggestionFormat, formatPresentation, dataIndex >= 8);
    this.next = next;
    this.dataIndex = dataIndex;
    this.min = min;
    this.max = max;
    this.checkValue = checkValue;
  }

  public DateNode step(char c, DateLiteral data) {
    // Admits only '0'+min through '0'+max, e.g. min 0 and max 5 take '0' to '5'. The digit is
    // stored before checkValue runs, so the check sees the updated literal, and a failed check
    // returns null with the digit already written.
    if ('0' + min <= c && c <= '0' + max) {
      int digit = c - '0';
      data.setDigit(dataIndex, digit);
      if (checkValue == null || checkValue.invoke(data)) {
        return next;
      }
    }
    return null;
  }
}
