/*
 * Selects one of ten Precise "ago" printers for a timestamp. It runs the same period ladder as
 * ConditionalDTPrinter1169663811322: null maps to 0, and the first period that
 * DateTimeFormatUtil.wasLessThenAgo accepts gives the index. The list from createPrinters is read
 * by position, so its order and the returned indices must agree. A value that none of the periods
 * accepts falls through to 9, the yearsAgoPrecise printer.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.Period;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1200408685282 extends ConditionalDateTimePrinter {
  @Override
  protected int getPrinterIndex(final Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }

    // Order matters: checks go from one minute up to two years. The first accepted period wins, so
    // swapping two lines would hand the shorter window's cases to the longer one's printer.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.minutes(1))) {
      return 1;
    }

    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.hours(1))) {
      return 2;
    }

    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.hours(12))) {
      return 3;
    }

    // After hours(12) fails, passing days(1) selects hoursAgoPrecise (index 4), so this index only
    // covers values that the narrower periods rejected.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.days(1))) {
      return 4;
    }

    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.days(3))) {
      return 5;
    }

    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.weeks(2))) {
      return 6;
    }

    // months(2) follows weeks(2), so index 7 covers what passes two months but not two weeks.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.months(2))) {
      return 7;
    }

    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.years(2))) {
      return 8;
    }

    // This is reached when even years(2) fails, and the result is index 9.
    return 9;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // The printers are added in index order 0 to 9. The capacity of 10 matches the number of
    // branches in getPrinterIndex, including the null case.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(10);

    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("momentsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("minutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursMinutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysHoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("weeksAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("monthsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("yearsAgoPrecise").getPrinter());

    return printers;
  }
}
