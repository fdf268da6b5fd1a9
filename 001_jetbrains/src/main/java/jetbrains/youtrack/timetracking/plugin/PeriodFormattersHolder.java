/*
 * Caches one Joda PeriodFormatter per locale for period values written as weeks, days, hours and
 * minutes with localized suffixes. The no-argument getFormatter reads the application locale
 * inside a transaction, then calls the locale-keyed lookup, which builds and stores a formatter on
 * a miss.
 */
package jetbrains.youtrack.timetracking.plugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class PeriodFormattersHolder {

  /**
   * Never mutated once assigned; a cache miss swaps in a new map instead.
   */
  private Map<Locale, PeriodFormatter> formatters;

  public PeriodFormattersHolder() {
    this.formatters = MapSequence.fromMap(new HashMap<Locale, PeriodFormatter>());
  }

  public PeriodFormatter getFormatter() {
    final Wrappers._T<Locale> locale = new Wrappers._T<Locale>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        locale.value = ApplicationMetaDataImpl.getLocale();
      }
    });
    return getFormatter(locale.value);
  }

  public PeriodFormatter getFormatter(Locale locale) {
    Map<Locale, PeriodFormatter> _formatters = formatters;
    PeriodFormatter formatter = MapSequence.fromMap(_formatters).get(locale);
    if (formatter != null) {
      return formatter;
    }
    // Signed values are rejected, and fields appear in week, day, hour, minute order, each
    // followed by its suffix. With suffixes w, d, h and m, 2h30m parses as two hours thirty
    // minutes. The suffixes come from the localizer; the locale argument serves only as the cache
    // key.
    formatter = new PeriodFormatterBuilder().rejectSignedValues(true).appendWeeks().appendSuffix(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.w", new Object[]{})).appendDays().appendSuffix(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.d", new Object[]{})).appendHours().appendSuffix(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.h", new Object[]{})).appendMinutes().appendSuffix(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("TimeTracking.m", new Object[]{})).toFormatter();
    // Copies the current entries into a fresh map, adds the new one, then replaces the field, so a
    // reader holding the old map never sees it change.
    _formatters = MapSequence.fromMap(new HashMap<Locale, PeriodFormatter>());
    MapSequence.fromMap(_formatters).putAll(formatters);
    MapSequence.fromMap(_formatters).put(locale, formatter);
    formatters = _formatters;
    return formatter;
  }
}
