// Stand-in for the code generator's runtime (not the original library): operations of the dates
// language. An instant is a Long of epoch milliseconds (null for "never"); a date in a time zone
// is a joda DateTime; a length of time is a joda Period, or a Duration when measured between instants.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimePrinter;

public class DateTimeOperations {
  public static Long never() {
    return null;
  }

  public static boolean isNull(Object datetime) {
    return datetime == null;
  }

  public static boolean isNotNull(Object datetime) {
    return datetime != null;
  }

  public static DateTime convert(Long instant, DateTimeZone zone) {
    return instant == null ? null : new DateTime(instant.longValue(), zone == null ? DateTimeZone.getDefault() : zone);
  }

  public static Long convert(ReadableInstant datetime) {
    return datetime == null ? null : Long.valueOf(datetime.getMillis());
  }

  public static Long convert(Date date) {
    return date == null ? null : Long.valueOf(date.getTime());
  }

  public static Long convert(Calendar calendar) {
    return calendar == null ? null : Long.valueOf(calendar.getTimeInMillis());
  }

  public static long convert(ReadableDuration duration) {
    return duration.getMillis();
  }

  /**
   * The length of a period in milliseconds. Years and months have no fixed length and are
   * measured from now.
   */
  public static long convert(Period period) {
    return toDuration(period).getMillis();
  }

  public static Duration toDuration(Period period) {
    if (period.getYears() == 0 && period.getMonths() == 0) {
      return period.toStandardDuration();
    }
    return period.toDurationFrom(new Instant());
  }

  /**
   * Compares two instants (Long, ReadableInstant, Date or Calendar) at the given precision: both are
   * rounded down to that field first, e.g. dayOfMonth compares the days. Null is equal only to
   * null and neither before nor after anything.
   */
  public static boolean compare(Object left, CompareType type, Object right, DateTimeFieldType precision) {
    if (left == null || right == null) {
      switch (type) {
        case EQ:
          return left == right;
        case NE:
          return left != right;
        default:
          return false;
      }
    }
    long l = roundFloor(toDateTime(left), precision).getMillis();
    long r = roundFloor(toDateTime(right), precision).getMillis();
    switch (type) {
      case EQ:
        return l == r;
      case NE:
        return l != r;
      case LT:
        return l < r;
      case LE:
        return l <= r;
      case GT:
        return l > r;
      default:
        return l >= r;
    }
  }

  public static int get(Long instant, DateTimeFieldType field) {
    return new DateTime(instant.longValue()).get(field);
  }

  public static int get(DateTime datetime, DateTimeFieldType field) {
    return datetime.get(field);
  }

  public static DateTime with(DateTime datetime, DateTimeFieldType field, int value) {
    return datetime.withField(field, value);
  }

  public static Long with(Long instant, DateTimeFieldType field, int value) {
    return instant == null ? null : Long.valueOf(new DateTime(instant.longValue()).withField(field, value).getMillis());
  }

  /**
   * Start of the field's unit holding the instant, in the default time zone; e.g. dayOfMonth gives
   * midnight, weekOfWeekyear gives Monday midnight, millisOfSecond gives the instant itself.
   */
  public static Long roundFloor(Long instant, DateTimeFieldType field) {
    return instant == null ? null : Long.valueOf(roundFloor(new DateTime(instant.longValue()), field).getMillis());
  }

  /**
   * Start of the next unit of the field, unless the instant already starts one.
   */
  public static Long roundCeiling(Long instant, DateTimeFieldType field) {
    return instant == null ? null : Long.valueOf(new DateTime(instant.longValue()).property(field).roundCeilingCopy().getMillis());
  }

  public static DateTime roundFloor(DateTime datetime, DateTimeFieldType field) {
    return datetime.property(field).roundFloorCopy();
  }

  public static Long minus(Long instant, Period period) {
    return DateTimeArithmetics.minus(instant, period);
  }

  /**
   * Prints in the given time zone (null: the default one). A null instant prints as the text a
   * conditional printer gives for null, else as "".
   */
  public static String print(Long instant, DateTimeFormatter formatter, Locale locale, DateTimeZone zone) {
    if (instant == null) {
      DateTimePrinter printer = formatter.getPrinter();
      return printer instanceof ConditionalDateTimePrinter ? ((ConditionalDateTimePrinter) printer).printNull(zone, locale) : "";
    }
    return print(convert(instant, zone), formatter, locale);
  }

  public static String print(Long instant, DateTimeFormatter formatter, Locale locale) {
    return print(instant, formatter, locale, null);
  }

  /**
   * Prints in the date's own time zone; a null locale keeps the formatter's.
   */
  public static String print(DateTime datetime, DateTimeFormatter formatter, Locale locale) {
    if (datetime == null) {
      return print((Long) null, formatter, locale, null);
    }
    DateTimeFormatter f = formatter.withZone(datetime.getZone());
    if (locale != null) {
      f = f.withLocale(locale);
    }
    return f.print(datetime);
  }

  /**
   * Reads text in the given format and zone; a null locale or pivot year keeps the formatter's.
   * Throws IllegalArgumentException when the text does not match.
   */
  public static DateTime parseDateTime(String text, DateTimeFormatter formatter, DateTimeZone zone, Locale locale, Integer pivotYear) {
    DateTimeFormatter f = formatter.withZone(zone == null ? DateTimeZone.getDefault() : zone);
    if (locale != null) {
      f = f.withLocale(locale);
    }
    if (pivotYear != null) {
      f = f.withPivotYear(pivotYear);
    }
    return f.parseDateTime(text);
  }

  private static DateTime toDateTime(Object instant) {
    if (instant instanceof Long) {
      return new DateTime(((Long) instant).longValue());
    }
    if (instant instanceof Date || instant instanceof Calendar) {
      return new DateTime(instant);
    }
    return ((ReadableInstant) instant).toInstant().toDateTime(((ReadableInstant) instant).getZone());
  }
}
