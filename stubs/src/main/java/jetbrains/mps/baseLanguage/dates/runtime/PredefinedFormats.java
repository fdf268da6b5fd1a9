// Stand-in for the code generator's runtime (not the original library): formats every program can
// name without a format table.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PredefinedFormats {
  private static final DateTimeFormatter RSS_DATE = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.ENGLISH);

  /**
   * The locale's medium date and time.
   */
  public static DateTimeFormatter defaultFormat() {
    return DateTimeFormat.mediumDateTime();
  }

  /**
   * RFC 822 date as RSS wants it, always in English, e.g. "Tue, 05 Mar 2024 14:07:00 UTC".
   */
  public static DateTimeFormatter rssDate() {
    return RSS_DATE;
  }
}
