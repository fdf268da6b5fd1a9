/*
 * Prints one fixed, locale-dependent text in place of a date field, and parses input by matching
 * that same text. The print methods ignore the instant or partial and write the message stored
 * under localizationId for the given locale.
 */
package jetbrains.mps.internationalization.dates.runtime;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.DateTimeParserBucket;
import org.joda.time.format.DateTimePrinter;

public class LocalizedLiteralDateTime implements DateTimePrinter, DateTimeParser {
  private String localizationId;

  public LocalizedLiteralDateTime(String localizationId) {
    this.localizationId = localizationId;
  }

  @Override
  public int estimatePrintedLength() {
    return 100;//huge
  }

  public void printTo(StringBuffer buf, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) {
    buf.append(getLocalizedPresentation(locale));
  }

  public void printTo(Writer out, long instant, Chronology chrono, int displayOffset, DateTimeZone displayZone, Locale locale) throws IOException {
    out.write(getLocalizedPresentation(locale));
  }

  public void printTo(StringBuffer buf, ReadablePartial partial, Locale locale) {
    buf.append(getLocalizedPresentation(locale));
  }

  public void printTo(Writer out, ReadablePartial partial, Locale locale) throws IOException {
    out.write(getLocalizedPresentation(locale));
  }

  /**
   * Looks up the "localizer" bean on every call and asks it for the localizationId message in that
   * locale.
   */
  private String getLocalizedPresentation(Locale locale) {
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.getMsgInLocale(localizationId, locale);
  }

  public int parseInto(DateTimeParserBucket bucket, String text, int position) {
    String localizedPresentation = getLocalizedPresentation(bucket.getLocale());

    // The match ignores case. With the text "today" and input "Today 5pm" at position 0, it
    // matches and parsing continues at 5.
    if (text.regionMatches(true, position, localizedPresentation, 0, localizedPresentation.length())) {
      return position + localizedPresentation.length();
    } else {
      // Follows Joda's parser convention of returning the bitwise complement of the failing
      // position, so ~3 gives -4, always negative.
      return ~position;
    }
  }

  @Override
  public int estimateParsedLength() {
    return 100;//huge
  }
}
