/*
 * Table of named Joda-Time formatters, shared through the static INSTANCE. createFormatter builds
 * a fresh formatter on each call, choosing it by exact, case-sensitive name.
 */
package jetbrains.youtrack.agile.common.rest;

import jetbrains.mps.baseLanguage.dates.runtime.table.BaseFormatTable;
import jetbrains.mps.internationalization.dates.runtime.LocalizedLiteralDateTime;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class AgileDateFormats extends BaseFormatTable {
  public static AgileDateFormats INSTANCE = new AgileDateFormats();

  public DateTimeFormatter createFormatter(String formatName) {
    if ("sprintDate".equals(formatName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      // All printing for sprintDate is handed to ConditionalDTPrinter1219760505660, so its output
      // comes entirely from that class.
      builder.append(new ConditionalDTPrinter1219760505660());
      return builder.toFormatter();
    }
    if ("short-month".equals(formatName)) {
      DateTimeFormatterBuilder builder1 = new DateTimeFormatterBuilder();
      // Pattern MMM prints the short month text, e.g. Mar in an English locale.
      builder1.appendPattern("MMM");
      return builder1.toFormatter();
    }
    if ("Today".equals(formatName)) {
      DateTimeFormatterBuilder builder2 = new DateTimeFormatterBuilder();
      LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.youtrack.agile.common.rest.Today");
      // One localized literal object serves as both the printer and the parser.
      builder2.append(ll, ll);
      return builder2.toFormatter();
    }
    // Any other name, including null, yields null.
    return null;
  }
}
