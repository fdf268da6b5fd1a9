/*
 * Maps format ids to Joda-Time date patterns and turns an id into a formatter. When the id is
 * empty or unknown it falls back to a default pattern, "M/d/yy" unless setDefault changes it.
 * setFormats replaces the whole id table and drops patterns that Joda rejects. getLocalizedName
 * builds the display text for an id: its localized name plus a sample date printed with that id's
 * formatter.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFieldFormatter {
  /**
   * Fixed sample instant printed next to each format name; with "M/d/yy" it reads 12/31/00.
   */
  private static final DateTime TEST_DATE = new DateTime(2000, 12, 31, 23, 59, 59, 000, DateTimeZone.UTC);
  protected static Log log = LogFactory.getLog(DateFieldFormatter.class);

  private Map<String, DateTimeFormatterEntry> entries = MapSequence.fromMap(new HashMap<String, DateTimeFormatterEntry>(0));
  private DateTimeFormatterEntry defaultFormatter;

  public DateFieldFormatter() {
    setDefault("M/d/yy");
  }

  /**
   * Each map key becomes the id and each value becomes the pattern. The linked map keeps the input
   * map's iteration order for the chooser, and any earlier table is discarded.
   */
  public void setFormats(Map<String, String> patternToName) {
    entries = MapSequence.fromMap(new LinkedHashMap<String, DateTimeFormatterEntry>(16, 0.75f, false));
    for (IMapping<String, String> entry : MapSequence.fromMap(patternToName)) {
      final String pattern = entry.value();
      DateTimeFormatterEntry fmt = toEntry(pattern);
      // A pattern that fails to parse is logged and skipped, so its id then resolves to the
      // default formatter.
      if (fmt != null) {
        MapSequence.fromMap(entries).put(entry.key(), fmt);
      }
    }
  }

  public void setDefault(String pattern) {
    defaultFormatter = toEntry(pattern);
  }

  @NotNull
  public DateTimeFormatter getFormatterForName(String id) {
    return getFormatterHolderForName(id).fmt;
  }

  @NotNull
  private DateTimeFormatterEntry getFormatterHolderForName(String id) {
    if (id == null || id.length() == 0) {
      return defaultFormatter;
    }

    DateTimeFormatterEntry holder = MapSequence.fromMap(entries).get(id);
    return holder == null ? defaultFormatter : holder;
  }

  public Map<String, DateTimeFormatterEntry> getEntries() {
    return entries;
  }

  /**
   * A null or empty id uses the default-format message. When the localizer throws for a key, the
   * id itself is used as the name. Example: an id mapped to "yyyy-MM-dd" yields its name followed
   * by " (2000-12-31)".
   */
  public String getLocalizedName(String id) {
    String r;
    if (id != null && id.length() != 0) {
      try {
        r = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(id);
      } catch (RuntimeException ex) {
        if (log.isErrorEnabled()) {
          log.error("LocalizationID: " + id + " was not found. Please update localization file", ex);
        }
        r = id;
      }
    } else {
      r = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.datefieldfromat.default");
    }
    return r + " (" + TEST_DATE.toString(getFormatterForName(id).withLocale(((Localizer) ServiceLocator.getBean("localizer")).getLocale())) + ")";
  }

  /**
   * Returns null instead of throwing when Joda rejects the pattern with IllegalArgumentException.
   */
  @Nullable
  private static DateTimeFormatterEntry toEntry(String pattern) {
    DateTimeFormatterEntry formatter = null;
    try {
      formatter = new DateTimeFormatterEntry(pattern);
    } catch (IllegalArgumentException ex) {
      if (log.isWarnEnabled()) {
        log.warn("Invalid format", ex);
      }
    }
    return formatter;
  }

  private static class DateTimeFormatterEntry {
    private final String pattern;
    private final DateTimeFormatter fmt;

    private DateTimeFormatterEntry(String pattern) {
      this.pattern = pattern;
      this.fmt = DateTimeFormat.forPattern(pattern);
    }
  }
}
