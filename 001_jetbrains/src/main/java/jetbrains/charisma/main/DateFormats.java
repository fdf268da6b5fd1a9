/*
 * Maps a fixed set of format names to Joda-Time formatters that print dates, clock times and how
 * long ago something happened. createFormatter tests the requested name against each known string
 * in turn and builds a fresh formatter for the first match, returning null otherwise. Most formats
 * are fixed patterns with literal separators. Localized words come from LocalizedLiteralDateTime
 * keys, relative ages from LocalizedOffsetDateTimePrinter over chosen duration fields, and
 * adaptive formats from the ConditionalDTPrinter classes. Composite formats fetch other named
 * formats through the shared INSTANCE's getFormatter and splice them together, so those base names
 * must stay present here.
 */
package jetbrains.charisma.main;

import jetbrains.mps.baseLanguage.dates.runtime.table.BaseFormatTable;
import jetbrains.mps.internationalization.dates.runtime.LocalizedLiteralDateTime;
import jetbrains.mps.internationalization.dates.runtime.LocalizedOffsetDateTimePrinter;

import org.joda.time.DurationFieldType;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateFormats extends BaseFormatTable {

  /**
   * Shared table through which the composite formats below look up their parts by name.
   */
  public static DateFormats INSTANCE = new DateFormats();

  public DateFormats() {
  }

  /**
   * Builds a new formatter for formatterName, matched exactly and case-sensitively with equals, so
   * a null or unknown name fails every test and falls through to null. Each branch starts its own
   * builder and returns at once, and no two branches test the same name, so the order of the tests
   * does not change the result.
   */
  @Override
  public DateTimeFormatter createFormatter(String formatterName) {
    // Month abbreviation, a space, then a two-digit day: month 3, day 5 prints "Mar 05" in an
    // English locale.
    if ("date-no-year".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("MMM");
      builder.appendLiteral(" ");
      builder.appendPattern("dd");
      return builder.toFormatter();

    }

    // The localized literal is appended as both printer and parser, so it leads the output and is
    // also expected first when parsing; the rest matches "date-no-year".
    if ("date-no-year-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main" +
        ".date-no-year-withPreposition");
      builder.append(ll, ll);
      builder.appendPattern("MMM");
      builder.appendLiteral(" ");
      builder.appendPattern("dd");
      return builder.toFormatter();

    }

    // Day first, then month, then a two-digit year of century: day 5 of month 3 in a year ending
    // in 07 prints "05 Mar 07".
    if ("date-with-yearOfCentury".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("dd");
      builder.appendLiteral(" ");
      builder.appendPattern("MMM");
      builder.appendLiteral(" ");
      builder.appendPattern("yy");
      return builder.toFormatter();

    }

    // Same day, month and short year as "date-with-yearOfCentury", preceded by a localized
    // literal.
    if ("date-with-yearOfCentury-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main" +
        ".date-no-year-withPreposition");
      builder.append(ll, ll);
      builder.appendPattern("dd");
      builder.appendLiteral(" ");
      builder.appendPattern("MMM");
      builder.appendLiteral(" ");
      builder.appendPattern("yy");
      return builder.toFormatter();

    }

    // Prints only the dash literal, whatever date it is given.
    if ("empty".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendLiteral("—");
      return builder.toFormatter();

    }

    // Output is only the localized text behind the momentsAgo key; no field of the date is
    // printed.
    if ("momentsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.momentsAgo");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    // Relative age in minutes, rendered by LocalizedOffsetDateTimePrinter; the hours, days, weeks,
    // months and years variants below differ only in the duration fields passed.
    if ("minutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.minutes()));
      return builder.toFormatter();

    }

    // Numeric day, month and four-digit year separated by dashes: day 5 of month 3 in year Y
    // prints "05-03-Y".
    if ("releaseDateFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("dd");
      builder.appendLiteral("-");
      builder.appendPattern("MM");
      builder.appendLiteral("-");
      builder.appendPattern("yyyy");
      return builder.toFormatter();

    }

    // Year, month, day with zero-padded fields, so for four-digit years the printed values sort as
    // text in date order. Because it is built only from patterns and literals, the same formatter
    // can parse the text back.
    if ("parsableDateFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("yyyy");
      builder.appendLiteral("-");
      builder.appendPattern("MM");
      builder.appendLiteral("-");
      builder.appendPattern("dd");
      return builder.toFormatter();

    }

    if ("hoursMinutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.hours(), DurationFieldType.minutes()));
      return builder.toFormatter();

    }

    if ("hoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.hours()));
      return builder.toFormatter();

    }

    if ("daysHoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.days(), DurationFieldType.hours()));
      return builder.toFormatter();

    }

    if ("daysAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.days()));
      return builder.toFormatter();

    }

    if ("weeksAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.weeks()));
      return builder.toFormatter();

    }

    if ("monthsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.months()));
      return builder.toFormatter();

    }

    if ("yearsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.years()));
      return builder.toFormatter();

    }

    // The gmailLike, optimal, humanDateTime, humanDate, optimalPrecise and
    // gmailLikeWithPreposition formats each hand all output to one ConditionalDTPrinter instance,
    // and the choice of wording is made inside that class.
    if ("gmailLike".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter1219760505660());
      return builder.toFormatter();

    }

    if ("optimal".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter1169663811322());
      return builder.toFormatter();

    }

    // Passes hours, minutes and seconds as the duration fields, not seconds alone.
    if ("secondsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new LocalizedOffsetDateTimePrinter(null, DurationFieldType.hours(), DurationFieldType.minutes(), DurationFieldType.seconds()));
      return builder.toFormatter();

    }

    // Zero-padded twenty-four-hour clock: 2:07 pm prints "14:07". The date-time format and the
    // shorter "Precise" formats reuse this one by name.
    if ("humanTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("HH");
      builder.appendLiteral(":");
      builder.appendPattern("mm");
      return builder.toFormatter();

    }

    // Localized literal, then the same HH:mm clock as "humanTime", written out here rather than
    // looked up.
    if ("humanTimeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main" +
        ".humanTimeWithPreposition");
      builder.append(ll, ll);
      builder.appendPattern("HH");
      builder.appendLiteral(":");
      builder.appendPattern("mm");
      return builder.toFormatter();

    }

    // Keeps the full four-digit year, unlike "date-with-yearOfCentury": day 5 of month 3 in year Y
    // prints "05 Mar Y".
    if ("humanDateNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("dd");
      builder.appendLiteral(" ");
      builder.appendPattern("MMM");
      builder.appendLiteral(" ");
      builder.appendPattern("yyyy");
      return builder.toFormatter();

    }

    // Built from the named "humanDateNotNull" and "humanTime" formats joined by a space, giving
    // for example "05 Mar Y 14:07"; changing either base format changes this one too.
    if ("humanDateTimeNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateNotNull"));
      builder.appendLiteral(" ");
      builder.append(DateFormats.INSTANCE.getFormatter("humanTime"));
      return builder.toFormatter();

    }

    if ("humanDateTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter1203598860637());
      return builder.toFormatter();

    }

    if ("humanDate".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter8732652380752096876());
      return builder.toFormatter();

    }

    // Each "Precise" format appends a relative-age format, then the absolute time in brackets, so
    // a moments-ago text is followed by " (14:07)". The moments, minutes and hours-minutes
    // variants bracket only the clock time from "humanTime".
    if ("momentsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("momentsAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("minutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("minutesAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("hoursMinutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("hoursMinutesAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    // From hours upward the bracket holds "humanDateTime" instead of the bare clock, and its
    // wording is chosen by that format's conditional printer.
    if ("hoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("hoursAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("daysAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("daysAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("daysHoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("daysHoursAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("weeksAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("weeksAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("monthsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("monthsAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("yearsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(DateFormats.INSTANCE.getFormatter("yearsAgo"));
      builder.appendLiteral(" (");
      builder.append(DateFormats.INSTANCE.getFormatter("humanDateTime"));
      builder.appendLiteral(")");
      return builder.toFormatter();

    }

    if ("optimalPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter1200408685282());
      return builder.toFormatter();

    }

    if ("gmailLikeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.append(new ConditionalDTPrinter1169195721697961108());
      return builder.toFormatter();

    }

    // The today, yesterday, lastWeek, earlierThisMonth, lastMonth and older formats each print
    // only their localized label, appended as printer and parser, with nothing taken from the date
    // itself.
    if ("today".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.today");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    if ("yesterday".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.yesterday");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    if ("lastWeek".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.lastWeek");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    // Full day-of-week name in the formatter's locale, for example "Tuesday" in English.
    if ("day-of-week".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      builder.appendPattern("EEEE");
      return builder.toFormatter();

    }

    if ("earlierThisMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.earlierThisMonth");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    if ("lastMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.lastMonth");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    if ("older".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      final LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.older");
      builder.append(ll, ll);
      return builder.toFormatter();

    }

    // Reached for null or any name not matched above, so callers must handle a null formatter.
    return null;
  }

}
