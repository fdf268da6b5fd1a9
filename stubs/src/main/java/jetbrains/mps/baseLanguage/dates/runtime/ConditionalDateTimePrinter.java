// Stand-in for the code generator's runtime (not the original library): a printer that picks one of
// several printers for each instant. A null instant (see DateTimeOperations.print) is passed as null.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadablePartial;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimePrinter;

public abstract class ConditionalDateTimePrinter implements DateTimePrinter {
  private volatile List<DateTimePrinter> printers;

  protected abstract int getPrinterIndex(Long datetimeToFormat);

  protected abstract List<DateTimePrinter> createPrinters();

  /**
   * Built on first use: the printers come from format tables that may still be filling when this
   * printer is made.
   */
  private List<DateTimePrinter> getPrinters() {
    if (printers == null) {
      printers = createPrinters();
    }
    return printers;
  }

  public int estimatePrintedLength() {
    int max = 0;
    for (DateTimePrinter p : getPrinters()) {
      max = Math.max(max, p.estimatePrintedLength());
    }
    return max;
  }

  /**
   * Joda passes the instant shifted by displayOffset; the printer is chosen by the real instant.
   */
  public void printTo(StringBuffer buf, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) {
    getPrinters().get(getPrinterIndex(instant - displayOffset)).printTo(buf, instant, chrono, displayOffset, displayZone, locale);
  }

  public void printTo(Writer out, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) throws IOException {
    getPrinters().get(getPrinterIndex(instant - displayOffset)).printTo(out, instant, chrono, displayOffset, displayZone, locale);
  }

  public void printTo(StringBuffer buf, ReadablePartial partial, Locale locale) {
    long instant = partial.toDateTime(null).getMillis();
    getPrinters().get(getPrinterIndex(instant)).printTo(buf, partial, locale);
  }

  public void printTo(Writer out, ReadablePartial partial, Locale locale) throws IOException {
    long instant = partial.toDateTime(null).getMillis();
    getPrinters().get(getPrinterIndex(instant)).printTo(out, partial, locale);
  }

  /**
   * Prints "no date" with the printer chosen for null; that printer must not read the instant.
   */
  public String printNull(DateTimeZone zone, Locale locale) {
    StringBuffer buf = new StringBuffer();
    DateTimeZone z = (zone == null ? DateTimeZone.getDefault() : zone);
    getPrinters().get(getPrinterIndex(null)).printTo(buf, 0L, ISOChronology.getInstance(z), 0, z, locale == null ? Locale.getDefault() : locale);
    return buf.toString();
  }
}
