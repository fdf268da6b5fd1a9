/*
 * Formats a period as a localized list of its non-zero fields, with commas between them and a
 * localized "and" before the last one. The constructor registers one printer per field type, from
 * years down to milliseconds. Each printer wraps a FieldPrinter that prints its value through a
 * per-unit message. At print time buildPrinter keeps only the period's positive fields, in the
 * period's own field order, and joins them with separators. calculatePrintedLength and
 * countFieldsToPrint give matching estimates by summing over all registered printers.
 */
package jetbrains.mps.internationalization.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DurationFieldType;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.format.PeriodPrinter;

public class LocalizedPeriodPrinter implements PeriodPrinter {
  /**
   * Insertion-ordered map from field type to its printer, holding entries only for the eight types
   * registered in fillPrinters.
   */
  private final Map<DurationFieldType, PeriodPrinter> printers = MapSequence.fromMap(new LinkedHashMap<DurationFieldType, PeriodPrinter>());
  private static final String COMMA = ", ";

  public LocalizedPeriodPrinter() {
    fillPrinters();
  }

  public int calculatePrintedLength(final ReadablePeriod period, final Locale locale) {
    final int fieldsToPrint = countFieldsToPrint(period, Integer.MAX_VALUE, locale);
    // Fields that will not print add zero, so only the printed field texts are summed.
    final int totalLength = Sequence.fromIterable(MapSequence.fromMap(printers).values()).foldLeft(0, new ILeftCombinator<PeriodPrinter, Integer>() {
      public Integer combine(Integer s, PeriodPrinter it) {
        return s + it.calculatePrintedLength(period, locale);
      }
    });
    if (fieldsToPrint == 0) {
      return 0;
    }
    if (fieldsToPrint == 1) {
      return totalLength;
    }
    // With n printed fields there are n-1 separators: one "and" text before the last field and n-2
    // commas. For three fields that is totalLength plus the "and" length plus 2.
    return totalLength + getAndSeparator(locale).length() + (fieldsToPrint - 2) * COMMA.length();
  }

  /**
   * stopAt is passed on, but each FieldPrinter ignores it. The result is the number of fields with
   * a positive value.
   */
  public int countFieldsToPrint(final ReadablePeriod period, final int stopAt, final Locale locale) {
    return Sequence.fromIterable(MapSequence.fromMap(printers).values()).foldLeft(0, new ILeftCombinator<PeriodPrinter, Integer>() {
      public Integer combine(Integer s, PeriodPrinter it) {
        return s + it.countFieldsToPrint(period, stopAt, locale);
      }
    });
  }

  public void printTo(StringBuffer buf, ReadablePeriod period, Locale locale) {
    buildPrinter(locale, period).printTo(buf, period, locale);
  }

  public void printTo(Writer out, ReadablePeriod period, Locale locale) throws IOException {
    buildPrinter(locale, period).printTo(out, period, locale);
  }

  /**
   * A new printer is built per call, because both the printed fields and the "and" text depend on
   * the period and the locale.
   */
  private PeriodPrinter buildPrinter(Locale locale, final ReadablePeriod period) {
    String andSeparator = getAndSeparator(locale);
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    boolean first = true;
    // Field types are taken from the period itself, so the output follows its field order rather
    // than the map's order.
    for (PeriodPrinter fieldPrinter : Sequence.fromIterable(Sequence.fromArray(period.toPeriod().getFieldTypes()))
        .select(new ISelector<DurationFieldType, PeriodPrinter>() {
          public PeriodPrinter select(DurationFieldType fieldType) {
            return MapSequence.fromMap(printers).get(fieldType);
          }
        })
        .where(new IWhereFilter<PeriodPrinter>() {
      public boolean accept(PeriodPrinter it) {
        return it.countFieldsToPrint(period.toPeriod(), Integer.MAX_VALUE, locale) > 0;
      }
    })) {
      builder.append(fieldPrinter, null);
      // Joda prints a separator only between fields that both print, and uses the final text
      // before the last one. Years, days and hours come out as year text, comma, day text, "and"
      // text, hour text.
      builder.appendSeparator(COMMA, andSeparator);
      first = false;
    }
    // No field was positive, as with an all-zero period. The last field type's printer is used
    // alone, so its message still prints, with the value 0.
    if (first) {
      builder.append(MapSequence.fromMap(printers).get(Sequence.fromIterable(Sequence.fromArray(period.toPeriod().getFieldTypes())).last()), null);
    }
    return builder.toPrinter();
  }

  private String getAndSeparator(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("internationalization.dates.and", locale);
  }

  /**
   * Fixes the map order from years down to milliseconds, and the length and count estimates
   * iterate in that order.
   */
  private void fillPrinters() {
    createPrinter(DurationFieldType.years(), "internationalization.dates.year");
    createPrinter(DurationFieldType.months(), "internationalization.dates.month");
    createPrinter(DurationFieldType.weeks(), "internationalization.dates.week");
    createPrinter(DurationFieldType.days(), "internationalization.dates.day");
    createPrinter(DurationFieldType.hours(), "internationalization.dates.hour");
    createPrinter(DurationFieldType.minutes(), "internationalization.dates.minute");
    createPrinter(DurationFieldType.seconds(), "internationalization.dates.second");
    createPrinter(DurationFieldType.millis(), "internationalization.dates.millisecond");
  }

  private void createPrinter(final DurationFieldType durationFieldType, final String localizationId) {
    PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
    builder.append(new FieldPrinter(durationFieldType, localizationId), null);
    MapSequence.fromMap(printers).put(durationFieldType, builder.toPrinter());
  }

  /**
   * Prints one duration field through its localizationId message, passing the field's value as the
   * argument. A field counts as printable only when its value is strictly positive.
   */
  private class FieldPrinter implements PeriodPrinter {
    private final DurationFieldType fieldType;
    private final String localizationId;

    private FieldPrinter(DurationFieldType fieldType, String localizationId) {
      this.fieldType = fieldType;
      this.localizationId = localizationId;
    }

    public int calculatePrintedLength(ReadablePeriod period, Locale locale) {
      if (countFieldsToPrint(period, Integer.MAX_VALUE, locale) > 0) {
        return getPresentation(period.get(fieldType), locale).length();
      }
      return 0;
    }

    public int countFieldsToPrint(ReadablePeriod period, int stopAt, Locale locale) {
      if (period.get(fieldType) > 0) {
        return 1;
      }
      return 0;
    }

    public void printTo(StringBuffer buf, ReadablePeriod period, Locale locale) {
      buf.append(getPresentation(period.get(fieldType), locale));
    }

    public void printTo(Writer out, ReadablePeriod period, Locale locale) throws IOException {
      out.append(getPresentation(period.get(fieldType), locale));
    }

    private String getPresentation(int value, Locale locale) {
      Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
      return localizer.getMsgInLocale(localizationId, locale, value);
    }
  }
}
