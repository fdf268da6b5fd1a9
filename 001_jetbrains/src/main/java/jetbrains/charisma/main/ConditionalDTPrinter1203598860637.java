/*
 * Formats an optional timestamp with one of two Joda printers: a null value gets the "empty"
 * format and any other value the "humanDateTimeNotNull" format, both from DateFormats. The index
 * from getPrinterIndex points into the list createPrinters builds, so the order of the two
 * addElement calls must match indexes 0 and 1.
 */
package jetbrains.charisma.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter1203598860637 extends ConditionalDateTimePrinter {
  @Override
  protected int getPrinterIndex(final Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }

    return 1;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(2);

    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanDateTimeNotNull").getPrinter());
    return printers;
  }
}
