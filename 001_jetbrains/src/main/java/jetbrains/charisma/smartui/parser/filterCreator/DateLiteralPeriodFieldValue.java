/*
 * Field value for a parsed date literal, which it wraps in a DateLiteralPeriod so it can serve as
 * a date period.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.parser.date.DateLiteralPeriod;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;

public class DateLiteralPeriodFieldValue extends DatePeriodFieldValue<DateLiteralPeriod> {

  public DateLiteralPeriodFieldValue(DateLiteral data) {
    super(new DateLiteralPeriod(data));
  }
}
