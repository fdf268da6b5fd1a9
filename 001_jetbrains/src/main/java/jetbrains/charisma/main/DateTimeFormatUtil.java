/*
 * Compares the moment with now minus the period: with a 5-minute period, a value 3 minutes old
 * gives true, one 6 minutes old gives false, and null gives false.
 */
package jetbrains.charisma.main;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Helpers of the relative ("5 minutes ago") date printers.
 */
public class DateTimeFormatUtil {
  private DateTimeFormatUtil() {
  }

  /**
   * True when the moment lies less than the period before now (a future moment counts too).
   */
  public static boolean wasLessThenAgo(Long datetime, Period period) {
    return datetime != null && datetime > new DateTime().minus(period).getMillis();
  }
}
