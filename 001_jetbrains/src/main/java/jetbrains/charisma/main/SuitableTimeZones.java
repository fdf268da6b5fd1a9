/*
 * Builds, on first use, a list of time zone IDs limited to the regional prefixes below. Only the
 * first ID for each display name is kept, and the list is ordered by raw UTC offset. It also
 * formats a zone as a localized message with its current offset in hours and minutes.
 */
package jetbrains.charisma.main;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SuitableTimeZones {

  private static final long AN_MINUTE_MILLIS = 60 * 1000;
  private static final long AN_HOUR_MILLIS = 60 * AN_MINUTE_MILLIS;
  /**
   * The ID must start with one of these region names followed by a slash, so IDs such as "UTC" or
   * "Etc/GMT+3" are left out.
   */
  private static final String TIMEZONE_ID_PREFIXES =
        "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*";

  public static Iterable<String> getTimeZoneIds() {
    return TimeZonesHolder.getTimeZoneIds();
  }

  public static String toHumanReadableString(final String timeZoneId) {
    final TimeZone tz = TimeZone.getTimeZone(timeZoneId);
    // The offset is taken at the current instant, so it includes daylight saving when that is in
    // effect.
    int offset = tz.getOffset(System.currentTimeMillis());
    final String tzName =tz.getDisplayName(ApplicationMetaDataImpl.getLocale());
    // Integer division truncates toward zero, and the minutes are made positive. For example,
    // -19800000 ms gives -5 hours and 30 minutes, and 20700000 ms gives 5 hours and 45 minutes. An
    // offset of zero uses the negative-offset message.
    long hours = offset / AN_HOUR_MILLIS;
    long minutes = Math.abs(offset % AN_HOUR_MILLIS / AN_MINUTE_MILLIS);
    if (offset > 0) {
      // The boolean tells the message whether to show the minutes part, and the ":minutes" text
      // supplies it.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuitableTimeZones.{time_zone_id}_UTC/GMT_{positive_offset}_hours", tzName, hours, minutes > 0, ":" + minutes);
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuitableTimeZones.{time_zone_id}_UTC/GMT_{negative_offset}_hours", tzName, hours, minutes > 0, ":" + minutes);
  }

  /**
   * Returns the JVM default zone ID, which may not be in the filtered list.
   */
  public static String getDefaultTimeZondeId() {
    return TimeZone.getDefault().getID();
  }

  /**
   * Because the set is built in this holder's static initializer, it is built once, when
   * `getTimeZoneIds` is first called.
   */
  private static class TimeZonesHolder {
    private static Iterable<String> SUITABLE_TIMEZONE_IDS = null;
    static {
      final Set<String> timeZone = SetSequence.fromSet(new HashSet<String>());
      final Set<String> tzNames = SetSequence.fromSet(new HashSet<String>());
      String[] availableIDs = TimeZone.getAvailableIDs();
      for (String zone : availableIDs) {
        TimeZone tz = TimeZone.getTimeZone(zone);
        if (zone.matches(TIMEZONE_ID_PREFIXES)) {
          // Duplicates are detected by display name in the default locale, while
          // `toHumanReadableString` displays names in the application locale.
          String displayName = tz.getDisplayName();
          // For each display name, only the first ID met in `getAvailableIDs` order is kept.
          if (!(SetSequence.fromSet(tzNames).contains(displayName))) {
            SetSequence.fromSet(tzNames).addElement(displayName);
            SetSequence.fromSet(timeZone).addElement(zone);
          }
        }
      }

      // IDs are ordered by each zone's raw standard offset, which ignores daylight saving.
      SUITABLE_TIMEZONE_IDS = SetSequence.fromSet(timeZone).sort(new ISelector<String, Comparable<?>>() {
        public Comparable<?> select(String it) {
          return TimeZone.getTimeZone(it).getRawOffset();
        }
      }, true);
    }

    protected static Iterable<String> getTimeZoneIds() {
      return SUITABLE_TIMEZONE_IDS;
    }
  }
}
