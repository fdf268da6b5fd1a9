/*
 * Maps a millisecond timestamp to one of four printers by comparing it with the current moment in
 * GMT. getPrinterIndex yields a position in the list from createPrinters, so both must keep the
 * same order. Null gets "empty", the same GMT day gets humanTime, and the same GMT year gets
 * date-no-year. Everything else gets date-with-yearOfCentury. The logic is the same as in
 * ConditionalDTPrinter1169195721697961108, minus the "withPreposition" formats.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1219760505660 extends ConditionalDateTimePrinter {
  @Override
  protected int getPrinterIndex(final Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }

    // Comparing at dayOfMonth after converting both sides to GMT means "today" is the GMT calendar
    // day.
    if (DateTimeOperations.compare(DateTimeOperations.convert(datetimeToFormat, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), DateTimeZone.forID("GMT")), DateTimeFieldType.dayOfMonth())) {
      return 1;
    }

    // This runs only after the day test failed, so index 2 means the same GMT year on a different
    // day.
    if (DateTimeOperations.compare(DateTimeOperations.convert(datetimeToFormat, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), DateTimeZone.forID("GMT")), DateTimeFieldType.yearOfEra())) {
      return 2;
    }

    return 3;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // The index order is 0 empty, 1 humanTime, 2 date-no-year and 3 date-with-yearOfCentury,
    // matching getPrinterIndex.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(4);

    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanTime").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-no-year").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury").getPrinter());

    return printers;
  }
}
