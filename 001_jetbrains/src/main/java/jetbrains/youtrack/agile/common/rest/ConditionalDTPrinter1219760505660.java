/*
 * Picks one of four date printers for an instant, comparing it with the current time in GMT. A
 * null instant uses the 'empty' format, and an instant on today's date uses 'Today'. Other
 * instants in the current year print a date without the year, and all remaining ones a date with
 * the year of century.
 */
package jetbrains.youtrack.agile.common.rest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.DateFormats;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1219760505660 extends ConditionalDateTimePrinter {
  @Override
  protected int getPrinterIndex(Long instant) {
    if (DateTimeOperations.isNull(instant)) {
      return 0;
    }
    // The day test runs before the year test because today's instants also match the current year
    // and would otherwise get the no-year date.
    if (DateTimeOperations.compare(DateTimeOperations.convert(instant, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.forID("GMT")), DateTimeFieldType.dayOfMonth())) {
      return 1;
    }
    if (DateTimeOperations.compare(DateTimeOperations.convert(instant, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.forID("GMT")), DateTimeFieldType.yearOfEra())) {
      return 2;
    }
    return 3;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // Positions 0 to 3 in this list are the indexes returned by getPrinterIndex.
    List<DateTimePrinter> list = new ArrayList<DateTimePrinter>(4);
    ListSequence.fromList(list).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(list).addElement(AgileDateFormats.INSTANCE.getFormatter("Today").getPrinter());
    ListSequence.fromList(list).addElement(DateFormats.INSTANCE.getFormatter("date-no-year").getPrinter());
    ListSequence.fromList(list).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury").getPrinter());
    return list;
  }
}
