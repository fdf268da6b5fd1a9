/*
 * Turns a timestamp into a keyword value naming the period it falls in, for grouping issues by
 * date. The day, week, month and year factories each choose a date-time property. DateGroupingImpl
 * rounds the timestamp down to that property's minimum in the current user's time zone. It builds
 * a range value labelled with the formatted start and, for week and year, the end. get picks a
 * grouping from a stored option and falls back to DEFAULT, which uses named filter periods
 * instead.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Calendar;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.matrixReport.DateGroupingOptionImpl;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.convert.ConverterManager;
import org.joda.time.convert.InstantConverter;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class DateGrouping {

  private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("yyyy-MM-dd");
  private static final DateTimeFormatter WEEK = DateTimeFormat.forPattern("yyyy-MM-dd");
  private static final DateTimeFormatter MONTH = DateTimeFormat.forPattern("yyyy-MM");
  private static final DateTimeFormatter YEAR = DateTimeFormat.forPattern("yyyy-MM");

  /**
   * Returns the value for the period containing the given epoch milliseconds; DEFAULT may return
   * null.
   */
  public abstract IFieldValue period(long date);

  public static DateGrouping day() {
    return new DateGrouping.DateGroupingImpl() {

      @Override
      public DateTime.Property select(DateTime time) {
        return time.millisOfDay();
      }

      @Override
      public DateTimeFormatter getFMT() {
        return DAY;
      }

      @Override
      public boolean useMaxValue() {
        return false;
      }

    };
  }

  public static DateGrouping week() {
    return new DateGrouping.DateGroupingImpl() {

      @Override
      public DateTime.Property select(DateTime time) {
        // The time is first set to midnight, so the minimum of dayOfWeek is the week's first day
        // and the maximum its last day, both at midnight; the label reads "start .. end".
        return time.withMillisOfDay(0).dayOfWeek();
      }

      @Override
      public DateTimeFormatter getFMT() {
        return WEEK;
      }

    };
  }

  public static DateGrouping month() {
    return new DateGrouping.DateGroupingImpl() {

      @Override
      public DateTime.Property select(DateTime time) {
        // Rounds to midnight of the first day of the month; month overrides useMaxValue, so no end
        // label is shown.
        return time.withMillisOfDay(0).dayOfMonth();
      }

      @Override
      public DateTimeFormatter getFMT() {
        return MONTH;
      }

      @Override
      public boolean useMaxValue() {
        return false;
      }

    };
  }

  public static DateGrouping year() {
    return new DateGrouping.DateGroupingImpl() {

      @Override
      public DateTime.Property select(DateTime time) {
        return time.withMillisOfDay(0).dayOfYear();
      }

      @Override
      public DateTimeFormatter getFMT() {
        return YEAR;
      }

    };
  }

  /**
   * Compares the option with each predefined option entity in turn; null or any other option gives
   * DEFAULT.
   */
  public static DateGrouping get(Entity option) {
    if (EntityOperations.equals(option, DateGroupingOptionImpl.DAY.get())) {
      return day();
    } else if (EntityOperations.equals(option, DateGroupingOptionImpl.WEEK.get())) {
      return week();
    } else if (EntityOperations.equals(option, DateGroupingOptionImpl.MONTH.get())) {
      return month();
    } else if (EntityOperations.equals(option, DateGroupingOptionImpl.YEAR.get())) {
      return year();
    }
    return DEFAULT;
  }

  /**
   * Shared instance that returns the keyword of the first period, in getFilterPeriods order, that
   * matches the date, or null when none does.
   */
  public static final DateGrouping DEFAULT = new DateGrouping() {

    @Override
    public IFieldValue period(long date) {
      for (NamedDatePeriod datePeriod : Sequence.fromIterable(NamedDatePeriod.getFilterPeriods())) {
        if (datePeriod.matches(date)) {
          return NamedDatePeriodFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), datePeriod);
        }
      }
      return null;
    }

  };

  public abstract static class DateGroupingImpl extends DateGrouping {

    /**
     * Built from a Calendar for the current user's time zone and the application locale, so an
     * instance must be created while a user is resident.
     */
    private final Chronology chronology;

    public DateGroupingImpl() {
      final DateTimeZone tz = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
      final Calendar calendar = Calendar.getInstance(tz.toTimeZone(), ApplicationMetaDataImpl.getLocale());
      final InstantConverter converter = ConverterManager.getInstance().getInstantConverter(calendar);
      chronology = converter.getChronology(calendar, tz);
    }

    @Override
    public IFieldValue period(long date) {
      DateTime time = new DateTime(date, chronology);
      final DateTime.Property selected = select(time);
      // selected still belongs to the unrounded time, so withMaximumValue below yields the end of
      // the same period.
      time = selected.withMinimumValue();
      final DateTimeFormatter fmt = getFMT();
      // The start instant goes into the value, the description is empty, and the end label is null
      // when useMaxValue is false.
      return new DateRangeFieldValue(DateTimeOperations.convert(time), fmt.print(time), useMaxValue() ? fmt.print(selected.withMaximumValue()) : null, "");
    }

    public abstract DateTime.Property select(DateTime dateTime);

    public abstract DateTimeFormatter getFMT();

    /**
     * Week and year keep this default and show an end label; day and month override it.
     */
    public boolean useMaxValue() {
      return true;
    }

  }

}
