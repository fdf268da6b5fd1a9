// Stand-in for the code generator's runtime (not the original library): arithmetic on instants
// (Long epoch milliseconds, null for "never") and periods. Days and longer are counted in the
// default time zone. A null instant stays null.
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.ReadableDuration;

public class DateTimeArithmetics {
  public static Long plus(Long instant, Period period) {
    return instant == null ? null : Long.valueOf(new DateTime(instant.longValue()).plus(period).getMillis());
  }

  public static Long minus(Long instant, Period period) {
    return instant == null ? null : Long.valueOf(new DateTime(instant.longValue()).minus(period).getMillis());
  }

  /**
   * The time from right to left.
   */
  public static Duration minus(Long left, Long right) {
    return new Duration(right.longValue(), left.longValue());
  }

  public static Duration minus(Duration left, ReadableDuration right) {
    return left.minus(right);
  }

  public static Long max(Long a, Long b) {
    return a == null ? b : (b == null ? a : Long.valueOf(Math.max(a, b)));
  }

  public static Long min(Long a, Long b) {
    return a == null ? b : (b == null ? a : Long.valueOf(Math.min(a, b)));
  }
}
