/*
 * Turns a parsed date literal into a time range. It writes the fields the literal gives onto the
 * current time in the user's zone, then widens the fields below them to their minimum or maximum.
 * values runs parallel to fields, from milliseconds up to year, and getFrom and getTo both walk it
 * from year downward. Equality and hashing rest on values alone.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

public class DateLiteralPeriod extends DatePeriod {
  private static final DateTimeFieldType[] fields = {DateTimeFieldType.millisOfSecond(), DateTimeFieldType.secondOfMinute(), DateTimeFieldType.minuteOfHour(), DateTimeFieldType.hourOfDay(), DateTimeFieldType.dayOfMonth(), DateTimeFieldType.monthOfYear(), DateTimeFieldType.year()};

  private static final byte UNDEFINED_DATE_VALUE = -1;
  private DateLiteral data;
  /**
   * Index 0 (milliseconds) is always UNDEFINED_DATE_VALUE, so once any field is set, the range
   * covers every millisecond of the finest given field.
   */
  private int[] values;

  public DateLiteralPeriod(DateLiteral data) {
    this.data = data;
    values = new int[]{UNDEFINED_DATE_VALUE, data.getSecond(), data.getMinute(), data.getHour(), data.getDay(), data.getMonth(), data.getYear()};
  }

  public String getName(TimeZone zone) {
    return data.getSuggestion(zone);
  }

  public String getDescription() {
    if (data.getNode().isTime()) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateLiteralPeriod.time_{0}", new Object[]{data.getFormat()});
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DateLiteralPeriod.date_{0}", new Object[]{data.getFormat()});
    }
  }

  public Long getFrom() {
    // Start with current date time
    DateTime time = DatePeriod.getDateTimeForCurrentUser();
    boolean skippedNotUndefined = false;
    // With only month 3 and day 5 given, year keeps the current year, month and day are set, and
    // hour, minute, second and millisecond drop to their minimum, giving the start of March 5.
    // Undefined fields above the first defined one keep their current values. With nothing
    // defined, the current time is returned.
    for (int index = values.length - 1; index >= 0; index--) {
      int value = values[index];
      if (value != UNDEFINED_DATE_VALUE) {
        skippedNotUndefined = true;
        time = time.withField(fields[index], value);
      } else if (skippedNotUndefined) {
        // Skipped at least one defined value, therefore should set minimum field value
        time = time.property(fields[index]).withMinimumValue();
      }
    }
    return DateTimeOperations.convert(time);
  }

  public Long getTo() {
    DateTime time = DatePeriod.getDateTimeForCurrentUser();
    boolean skippedNotUndefined = false;
    // Same walk as getFrom, but undefined lower fields rise to their maximum, so the March 5
    // example ends at 23:59:59.999.
    for (int index = values.length - 1; index >= 0; index--) {
      int value = values[index];
      if (value != UNDEFINED_DATE_VALUE) {
        skippedNotUndefined = true;
        time = time.withField(fields[index], value);
      } else if (skippedNotUndefined) {
        // Skipped at least one defined value, therefore should set maximum field value
        time = time.property(fields[index]).withMaximumValue();
      }
    }
    return DateTimeOperations.convert(time);
  }

  /**
   * XOR of the field values; equal arrays give equal hashes, which keeps this consistent with
   * equals.
   */
  public int hashCode() {
    int hash = 0;
    for (int i = 0; i < values.length; i++) {
      hash = hash ^ values[i];
    }
    return hash;
  }

  public boolean equals(Object object) {
    if (!(object instanceof DateLiteralPeriod)) {
      return false;
    }
    DateLiteralPeriod that = (DateLiteralPeriod) object;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != that.values[i]) {
        return false;
      }
    }
    return true;
  }

}
