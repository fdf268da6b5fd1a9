/*
 * Renders a date-time as a localized phrase relative to a reference instant. Each print call turns
 * its input into a DateTime and computes the non-negative period between it and the reference over
 * the configured field types. LocalizedPeriodPrinter formats that period in the requested locale,
 * and the result becomes the argument of the "before" or "after" message. When reference is null,
 * isBefore compares against the current time.
 */
package jetbrains.mps.internationalization.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimePrinter;
import org.joda.time.format.PeriodFormatter;

public class LocalizedOffsetDateTimePrinter implements DateTimePrinter {
  protected PeriodType periodType;
  protected PeriodFormatter periodFormatter;
  protected ReadableInstant reference;

  public LocalizedOffsetDateTimePrinter(DateTime reference, DurationFieldType... fieldTypes) {
    this.reference = reference;
    // Built with a null parser, so this formatter can only print.
    this.periodFormatter = new PeriodFormatter(new LocalizedPeriodPrinter(), null);
    // Limits the period to the given field types. With only hours and minutes, two days come out
    // as 48 hours.
    periodType = PeriodType.forFields(fieldTypes);
  }

  public int estimatePrintedLength() {
    return 100;//huge
  }

  public void printTo(StringBuffer buf,
                      long instant,
                      Chronology chrono,
                      int displayOffset,
                      DateTimeZone displayZone,
                      Locale locale) {
    buf.append(getPresentation(toDateTime(instant, displayOffset, displayZone), locale));
  }

  public void printTo(Writer out,
                      long instant,
                      Chronology chrono,
                      int displayOffset,
                      DateTimeZone displayZone,
                      Locale locale) throws IOException {
    out.write(getPresentation(toDateTime(instant, displayOffset, displayZone), locale));
  }

  public void printTo(StringBuffer buf, ReadablePartial partial, Locale locale) {
    // The partial's missing fields are filled from reference before the comparison.
    buf.append(getPresentation(partial.toDateTime(reference), locale));
  }

  public void printTo(Writer out, ReadablePartial partial, Locale locale) throws IOException {
    out.write(getPresentation(partial.toDateTime(reference), locale));
  }

  protected String getPresentation(DateTime dateTime, Locale locale) {
    String period = periodFormatter.withLocale(locale).print(toPreiod(dateTime));
    // Example: reference 10:00, date 07:30, fields hours and minutes. isBefore is true, the period
    // is 2 hours 30 minutes, and that text goes into the "internationalization.dates.before"
    // message.
    return isBefore(dateTime) ? getBefore(locale, period) : getAfter(locale, period);
  }

  protected boolean isBefore(DateTime dateTime) {
    return reference == null ? dateTime.isBeforeNow() : dateTime.compareTo(reference) < 0;
  }

  protected Period toPreiod(DateTime dateTime) {
    // Start and end are ordered so every field is non-negative; the period printer skips fields
    // that are not above zero.
    return isBefore(dateTime) ?
        new Period(dateTime, this.reference, periodType) :
        new Period(this.reference, dateTime, periodType);
  }

  protected DateTime toDateTime(long instant, int displayOffset, DateTimeZone displayZone) {
    // Joda's formatter hands printers an instant already shifted by displayOffset. Subtracting it
    // restores the absolute instant before placing it in displayZone.
    return new DateTime(instant - displayOffset, displayZone);
  }

  private String getBefore(Locale locale, String period) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.getMsgInLocale("internationalization.dates.before", locale, period);
  }

  private String getAfter(Locale locale, String period) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.getMsgInLocale("internationalization.dates.after", locale, period);
  }
}
