/*
 * Defines the fixed named periods offered to users (today, yesterday, days of the week, weeks,
 * months, older and years) as constant subclasses. Their bounds are recomputed from the current
 * time in the user's zone on every call. Constructors that take a localization id register the
 * instance in PERIODS and give it an ordinal in declaration order, which compareTo uses for
 * sorting. getName and getNameInLocale resolve that id through the localizer. Day, week, month and
 * year subclasses each find a reference date and then widen it to the whole unit.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class NamedDatePeriod extends DatePeriod implements Comparable<NamedDatePeriod> {

  /**
   * PERIODS and counter must stay declared above the constants, because static initializers run in
   * text order. Moved below them, PERIODS would still be null when the first constant registers
   * itself, and counter would later be reset to 0.
   */
  private static final List<NamedDatePeriod> PERIODS = ListSequence.fromList(new ArrayList<NamedDatePeriod>());
  private static int counter = 0;

  public static final NamedDatePeriod TODAY = new NamedDatePeriod.DayPeriod("youtrack.dateperiod.today") {
    protected DateTime getDay() {
      return DatePeriod.getDateTimeForCurrentUser();
    }
  };
  public static final NamedDatePeriod YESTERDAY = new NamedDatePeriod.DayPeriod("youtrack.dateperiod.yesterday") {
    protected DateTime getDay() {
      return DatePeriod.getDateTimeForCurrentUser().minusDays(1);
    }
  };
  public static final NamedDatePeriod SATURDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.saturday", 6);
  public static final NamedDatePeriod FRIDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.friday", 5);
  public static final NamedDatePeriod THURSDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.thursday", 4);
  public static final NamedDatePeriod WEDNESDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.wednesday", 3);
  public static final NamedDatePeriod TUESDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.tuesday", 2);
  public static final NamedDatePeriod MONDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.monday", 1);
  /**
   * withDayOfWeek(7) picks the Sunday that ends the current ISO week, which is after today unless
   * today is Sunday. Going back one week gives the Sunday that ended the previous week.
   */
  public static final NamedDatePeriod SUNDAY = new NamedDatePeriod.DayOfWeekPeriod("youtrack.dateperiod.sunday", 7) {
    protected DateTime getDay() {
      return super.getDay().minusWeeks(1);
    }
  };
  public static final NamedDatePeriod THIS_WEEK = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.this_week", 0);
  public static final NamedDatePeriod LAST_WEEK = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.last_week", 1);
  public static final NamedDatePeriod TWO_WEEKS_AGO = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.two_weeks_ago", 2);
  public static final NamedDatePeriod THREE_WEEKS_AGO = new NamedDatePeriod.WeekPeriod("youtrack.dateperiod.three_weeks_ago", 3);
  public static final NamedDatePeriod THIS_MONTH = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.this_month", 0);
  public static final NamedDatePeriod LAST_MONTH = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.last_month", 1);
  /**
   * Month period two months back with no lower bound, so it covers everything up to the end of
   * that month. In May, for example, it ends with the last millisecond of March, just before
   * LAST_MONTH (April) begins.
   */
  public static final NamedDatePeriod OLDER = new NamedDatePeriod.MonthPeriod("youtrack.dateperiod.older", 2) {
    public Long getFrom() {
      return null;
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedDatePeriod.Before_{0}", new Object[]{DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});
    }
  };
  /**
   * Built with the no-argument constructor, so the year periods are not added to PERIODS, keep
   * ordinal 0 and have no localization id.
   */
  public static final NamedDatePeriod THIS_YEAR = new NamedDatePeriod.YearPeriod(0);
  public static final NamedDatePeriod LAST_YEAR = new NamedDatePeriod.YearPeriod(1);

  private String localizationId;
  private int ordinal;

  public NamedDatePeriod(String localizationId) {
    this.localizationId = localizationId;
    // Ordinals follow registration order: TODAY 0, YESTERDAY 1, SATURDAY 2 and so on.
    this.ordinal = counter++;
    ListSequence.fromList(PERIODS).addElement(this);
  }

  public NamedDatePeriod() {
  }

  /**
   * Negative when this period was registered first. Ordinals are small counts, so the subtraction
   * cannot overflow.
   */
  public int compareTo(NamedDatePeriod period) {
    return ordinal - period.ordinal;
  }

  public String getName(TimeZone timeZone) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
  }

  public String getNameInLocale(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(localizationId, locale, new Object[0]);
  }

  public static Iterable<NamedDatePeriod> getPeriods() {
    return PERIODS;
  }

  /**
   * Builds the list for filters: today and yesterday, then the named days of the current week that
   * came before yesterday, then last week, this month, last month and older. dayOfWeek is read
   * from the UTC clock, not the user's zone. On Friday (5), yesterday is Thursday, so Wednesday,
   * Tuesday, Monday and Sunday are added. On Monday (1), yesterday is Sunday and no day names are
   * added.
   */
  public static Iterable<NamedDatePeriod> getFilterPeriods() {
    List<NamedDatePeriod> periods = ListSequence.fromList(new ArrayList<NamedDatePeriod>());
    DateTime n = new DateTime(DateTimeZone.UTC);
    ListSequence.fromList(periods).addElement(NamedDatePeriod.TODAY);
    ListSequence.fromList(periods).addElement(NamedDatePeriod.YESTERDAY);
    int dayOfWeek = n.getDayOfWeek();
    if (dayOfWeek >= 6) {
      ListSequence.fromList(periods).addElement(NamedDatePeriod.THURSDAY);
    }
    if (dayOfWeek >= 5) {
      ListSequence.fromList(periods).addElement(NamedDatePeriod.WEDNESDAY);
    }
    if (dayOfWeek >= 4) {
      ListSequence.fromList(periods).addElement(NamedDatePeriod.TUESDAY);
    }
    if (dayOfWeek >= 3) {
      ListSequence.fromList(periods).addElement(NamedDatePeriod.MONDAY);
    }
    if (dayOfWeek >= 2) {
      ListSequence.fromList(periods).addElement(NamedDatePeriod.SUNDAY);
    }
    ListSequence.fromList(periods).addElement(NamedDatePeriod.LAST_WEEK);
    ListSequence.fromList(periods).addElement(NamedDatePeriod.THIS_MONTH);
    ListSequence.fromList(periods).addElement(NamedDatePeriod.LAST_MONTH);
    ListSequence.fromList(periods).addElement(NamedDatePeriod.OLDER);
    return periods;
  }

  /**
   * Covers one calendar day from 00:00:00.000 to 23:59:59.999, with the day chosen by getDay in
   * the current user's zone.
   */
  private abstract static class DayPeriod extends NamedDatePeriod {
    public DayPeriod(String localizationId) {
      super(localizationId);
    }

    protected abstract DateTime getDay();

    public Long getFrom() {
      return DateTimeOperations.convert(getDay().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getDay().millisOfDay().withMaximumValue());
    }

    public String getDescription() {
      DateTime time = getDay();
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedDatePeriod.{0}_from_00_00_to_23_59", new Object[]{DateTimeOperations.print(time, DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});
    }
  }

  private static class DayOfWeekPeriod extends NamedDatePeriod.DayPeriod {
    private int dayOfWeek;

    public DayOfWeekPeriod(String localizationId, int dayOfWeek) {
      super(localizationId);
      this.dayOfWeek = dayOfWeek;
    }

    protected DateTime getDay() {
      // Moves the current date to the given ISO day of week (1 is Monday, 7 is Sunday) within the
      // same Monday-to-Sunday week, so the result may be after today.
      return DatePeriod.getDateTimeForCurrentUser().withDayOfWeek(dayOfWeek);
    }
  }

  /**
   * Spans Monday 00:00 to Sunday 23:59:59.999 of the ISO week that lies ago weeks before the
   * current one; ago 0 is the current week.
   */
  private static class WeekPeriod extends NamedDatePeriod {
    private int ago;

    public WeekPeriod(String localizationId, int ago) {
      super(localizationId);
      this.ago = ago;
    }

    public Long getFrom() {
      return DateTimeOperations.convert(getWeek().dayOfWeek().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getWeek().dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
    }

    private DateTime getWeek() {
      return DatePeriod.getDateTimeForCurrentUser().minusWeeks(ago);
    }

    public String getDescription() {
      // Both bounds are printed as dates in the current user's time zone.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedDatePeriod.Period_from_{0}_to_{1}_for_week_period", new Object[]{DateTimeOperations.print(DateTimeOperations.convert(getFrom(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()), DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});
    }
  }

  /**
   * Spans January 1 00:00 to December 31 23:59:59.999 of the year that lies ago years before the
   * current one.
   */
  public static class YearPeriod extends NamedDatePeriod {
    private int ago;

    public YearPeriod(int ago) {
      this.ago = ago;
    }

    public String getDescription() {
      return "does not matter";
    }

    public Long getFrom() {
      return DateTimeOperations.convert(getYear().dayOfYear().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getYear().dayOfYear().withMaximumValue().millisOfDay().withMaximumValue());
    }

    private DateTime getYear() {
      return DatePeriod.getDateTimeForCurrentUser().minusYears(ago);
    }
  }

  /**
   * Spans the first millisecond of the month's first day to the last millisecond of its last day,
   * for the month ago months back. The end follows the month's length, such as February 28 or 29.
   */
  private static class MonthPeriod extends NamedDatePeriod {
    private int ago;

    public MonthPeriod(String localizationId, int ago) {
      super(localizationId);
      this.ago = ago;
    }

    public Long getFrom() {
      return DateTimeOperations.convert(getMonth().dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue());
    }

    public Long getTo() {
      return DateTimeOperations.convert(getMonth().dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
    }

    private DateTime getMonth() {
      return DatePeriod.getDateTimeForCurrentUser().minusMonths(ago);
    }

    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedDatePeriod.Period_from_{0}_to_{1}_for_month_period", new Object[]{DateTimeOperations.print(DateTimeOperations.convert(getFrom(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()), DateTimeOperations.print(DateTimeOperations.convert(getTo(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())});
    }
  }

}
