/*
 * Stores the work-time settings entity (hours per day, days per week and a bitmask of working
 * days) and uses it to convert between Joda Periods and plain minute counts. run registers this
 * object as the persistent class instance for "WorkTimeSettings". The static constructor, format
 * and compare look that instance up again, so run must have happened before any of them is used.
 * The flush trigger keeps hoursADay in 1..24 and daysAWeek in 1..7. Every conversion here divides
 * or multiplies by those two stored values.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldValue;
import jetbrains.youtrack.timetracking.periodField.PeriodPrefixIterable;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;

public class WorkTimeSettingsImpl extends BasePersistentClassImpl {

  /**
   * Key under which run registers this instance and under which constructor and the lookups in
   * format and compare find it.
   */
  private static String __ENTITY_TYPE__ = "WorkTimeSettings";

  private static final int MINUTES_IN_HOUR = 60;
  private static final int MAX_MINUTES = Integer.MAX_VALUE;
  /**
   * Largest hour count that can still be multiplied by 60 without overflowing: 2147483647 / 60 =
   * 35791394.
   */
  private static final int MAX_HOURS = MAX_MINUTES / MINUTES_IN_HOUR;

  public void run() {
    // Until this runs, DnqUtils.getPersistentClassInstance has nothing to return for this entity
    // type, and the static constructor() would fail.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // Defaults are set at creation so the unboxing reads in the flush trigger and the conversions
    // always find a value.
    PrimitiveAssociationSemantics.set(entity, "hoursADay", 8, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "daysAWeek", 5, Integer.class);
    // Binary 0111110 is 62, with bits 1 to 5 set. Under the mapping in isWorkDay, where Sunday is
    // bit 0, that means Monday to Friday.
    PrimitiveAssociationSemantics.set(entity, "worksDaysOfWeek", Integer.parseInt("0111110", 2), Integer.class);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity entity) {

    super.executeBeforeFlushTrigger(entity);

    // Checks run in order and the first failure throws. A removed entity gets an exception with no
    // entity attached; a live one is attached as the error's subject.
    if (((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null)) < 0) {
      throw (EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.Can_t_have_negative_amount_of_hours_in_a_day", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.Can_t_have_negative_amount_of_hours_in_a_day", new Object[0]), (TransientEntity) entity));
    }
    if (((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null)) == 0) {
      throw (EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_zero_amount_of_hours_in_a_day", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_zero_amount_of_hours_in_a_day", new Object[0]), (TransientEntity) entity));
    }
    if (((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null)) > 24) {
      throw (EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_more_than_24_hours_in_a_day", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_more_than_24_hours_in_a_day", new Object[0]), (TransientEntity) entity));
    }
    // A count of zero is rejected here, so setWorkWeekDays with an empty sequence fails at flush.
    if (((Integer) PrimitiveAssociationSemantics.get(entity, "daysAWeek", Integer.class, null)) <= 0) {
      throw (EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_negative_or_zero_amount_of_days_in_a_week", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_negative_or_zero_amount_of_days_in_a_week", new Object[0]), (TransientEntity) entity));
    }
    if (((Integer) PrimitiveAssociationSemantics.get(entity, "daysAWeek", Integer.class, null)) > 7) {
      throw (EntityOperations.isRemoved(entity)) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_more_then_7_days_in_a_week", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.You_can_t_have_more_then_7_days_in_a_week", new Object[0]), (TransientEntity) entity));
    }
  }


  public int getWorkDaysOfWeekAsInt(Entity entity) {
    return (Integer) PrimitiveAssociationSemantics.get(entity, "worksDaysOfWeek", Integer.class, null);
  }


  /**
   * Only weeks, days, hours and minutes are read; any years, months or seconds in the period are
   * ignored. Example with the defaults (5 days, 8 hours), for 1w 2d 3h 30m: (1*5+2)*8+3 = 59
   * hours, then 59*60+30 = 3570 minutes.
   */
  public int getMinutes(Period period, Entity entity) {
    int weeks = period.getWeeks();
    int days = period.getDays();
    int hours = period.getHours();
    int minutes = period.getMinutes();
    // Negative fields are rejected up front so the overflow checks below only have to catch
    // positive wraparound.
    if ((weeks < 0) || (days < 0) || (hours < 0) || (minutes < 0)) {
      throw new LimitArgumentException(new LocalizationObject("WorkTimeSettings.Cannot_have_negative_values_in_period", new Object[0]), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.Value_is_negative", new Object[0]));
    }
    int totalHours = (weeks * ((Integer) PrimitiveAssociationSemantics.get(entity, "daysAWeek", Integer.class, null)) + days) * ((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null)) + hours;
    // A negative totalHours here means the multiplication wrapped. Capping at MAX_HOURS guarantees
    // that totalHours*60 itself fits in an int.
    if ((totalHours < 0) || (totalHours > MAX_HOURS)) {
      throw new LimitArgumentException(new LocalizationObject("WorkTimeSettings.Value_is_too_large_maximum_value_is_{0}_hours", new Object[]{MAX_HOURS}), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.Value_is_too_big_in_hours", new Object[0]));
    }
    int result = totalHours * MINUTES_IN_HOUR + minutes;
    // The product is at most 2147483640, but adding a large minutes field can still wrap past
    // Integer.MAX_VALUE. That shows up as a negative result.
    if (result < 0) {
      throw new LimitArgumentException(new LocalizationObject("WorkTimeSettings.Value_is_too_large_maximum_value_is_{0}_minutes", new Object[]{MAX_MINUTES}), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkTimeSettings.Value_is_too_big_in_minutes", new Object[0]));
    }
    return result;
  }


  /**
   * Inverse of getMinutes, using truncating integer division at each level. For 3570 minutes:
   * hours 59, minutes 30; days 59/8 = 7, hours 3; weeks 7/5 = 1, days 2. A negative input produces
   * negative fields, because Java division truncates toward zero (-90 gives -1h -30m).
   */
  public Period getPeriod(int minutes, Entity entity) {
    Period result = new Period();
    int hours = minutes / MINUTES_IN_HOUR;
    result = result.withMinutes(minutes - hours * MINUTES_IN_HOUR);
    // The hour and day branches are skipped when their quotient is zero, so small values leave the
    // larger fields unset. The divisors are nonzero for any entity that has passed the flush
    // trigger.
    if (hours != 0) {
      int days = hours / ((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null));
      result = result.withHours(hours - days * ((Integer) PrimitiveAssociationSemantics.get(entity, "hoursADay", Integer.class, null)));
      if (days != 0) {
        int weeks = days / ((Integer) PrimitiveAssociationSemantics.get(entity, "daysAWeek", Integer.class, null));
        result = result.withDays(days - weeks * ((Integer) PrimitiveAssociationSemantics.get(entity, "daysAWeek", Integer.class, null))).withWeeks(weeks);
      }
    }
    return result;
  }


  public boolean isWorkDay(final Long day, Entity entity) {
    // Joda day of week is 1..7 (Monday..Sunday); Sunday maps to bit 0
    return 0 != ((Integer) PrimitiveAssociationSemantics.get(entity, "worksDaysOfWeek", Integer.class, null) & 1 << (DateTimeOperations.get(DateTimeOperations.convert(day, DateTimeZone.getDefault()), DateTimeFieldType.dayOfWeek())) % 7);
  }


  /**
   * The localized first_day value must parse as an integer, or Integer.valueOf throws. The list is
   * rotated so that index begins it. For first = 1 the result is elements 1..6 followed by element
   * 0. The upper bound 7 in the sublist call requires WeekDays to have exactly seven values.
   */
  public Iterable<WeekDays> getAllWeekDays(Entity entity) {
    int first = Integer.valueOf(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("JQueryCalendarLocalization.js.first_day", new Object[0]));
    Iterable<WeekDays> days = ListSequence.fromListAndArray(new ArrayList<WeekDays>(), WeekDays.values());
    if (first != 0) {
      days = ListSequence.fromList(Sequence.fromIterable(days).toListSequence()).subListSequence(first, 7).concat(ListSequence.fromList(Sequence.fromIterable(days).toListSequence()).subListSequence(0, first));
    }
    return days;
  }


  public Iterable<WeekDays> getWorkWeekDays(final Entity entity) {
    return Sequence.fromIterable(getAllWeekDays(entity)).where(new IWhereFilter<WeekDays>() {
      @Override
      public boolean accept(WeekDays it) {
        // Tests the mask bit at the enum ordinal. This keeps the localized order from
        // getAllWeekDays while filtering to working days.
        return 0 != ((Integer) PrimitiveAssociationSemantics.get(entity, "worksDaysOfWeek", Integer.class, null) & 1 << it.ordinal());
      }
    });
  }


  /**
   * daysAWeek becomes the element count, and the mask is rebuilt from zero by adding 1 << ordinal
   * per day. Each day must appear once: a duplicate is counted twice and its bit added twice,
   * which carries into the next bit.
   */
  public void setWorkWeekDays(Iterable<WeekDays> days, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "daysAWeek", Sequence.fromIterable(days).count(), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "worksDaysOfWeek", 0, Integer.class);
    for (WeekDays day : Sequence.fromIterable(days)) {
      PrimitiveAssociationSemantics.set(entity, "worksDaysOfWeek", ((Integer) PrimitiveAssociationSemantics.get(entity, "worksDaysOfWeek", Integer.class, null)) + (1 << day.ordinal()), Integer.class);
    }
  }


  /**
   * The entity argument is not used; the formatter comes from the periodFormatterHolder bean.
   */
  public PeriodFormatter getPeriodFormatter(Entity entity) {
    return ((PeriodFormattersHolder) ServiceLocator.getBean("periodFormatterHolder")).getFormatter();
  }


  public PeriodFormatter getPeriodFormatterForDefaultLocale(Entity entity) {
    return ((PeriodFormattersHolder) ServiceLocator.getBean("periodFormatterHolder")).getFormatter(LocaleUtil.DEFAULT_LOCALE);
  }


  public String format(int minutes, Entity entity) {
    // Goes through the registered instance rather than this one. The minutes are first split by
    // getPeriod and then printed with the current formatter.
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "WorkTimeSettings")).getPeriodFormatter(entity).print(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "WorkTimeSettings")).getPeriod(minutes, entity));
  }


  public Period parse(String value, Entity entity) {
    PeriodPrefixIterable combinedIter = new PeriodPrefixIterable();
    PrefixIterator<PeriodFieldValue> iter = combinedIter.prefixIterator();
    CharSequenceIterable chIter = new CharSequenceIterable(value);
    // Feeds the whole string through the period prefix tree and takes the first value it yields.
    // When that value is null, the input is reported as a FormatArgumentException carrying the
    // original text.
    iter.move(chIter);
    PeriodFieldValue parsedValue = (PeriodFieldValue) Sequence.fromIterable(iter.getValues(null)).first();
    if (parsedValue != null) {
      return parsedValue.getFieldValue();
    } else {
      throw new FormatArgumentException(value);
    }
  }


  public int compare(Period left, Period right, Entity entity) {
    // Both operands pass getMinutes, so each is between 0 and Integer.MAX_VALUE and the
    // subtraction cannot overflow. Negative or too-large periods throw LimitArgumentException
    // instead of comparing.
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "WorkTimeSettings")).getMinutes(left, entity) - ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(entity, "WorkTimeSettings")).getMinutes(right, entity);
  }

  public static Entity constructor() {
    // Depends on run having registered the instance; _constructor then applies the defaults above.
    return ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
