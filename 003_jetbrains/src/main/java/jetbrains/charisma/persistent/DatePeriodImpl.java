/*
 * Models fifteen relative date periods as persistent enum entities, and turns each one into time
 * bounds, display text and query filters. Examples are today, named weekdays, past weeks and
 * months, and open-ended spans. init finds or creates one DatePeriod entity per constant, keyed by
 * its __ENUM_CONST_NAME__ property, and caches them in static fields that getBusinessPeriods and
 * callers read. Each instance method receives a period entity, reads its stored type and derives
 * from/to bounds from the current clock; getDescription, the filterBy methods and matches all
 * build on getFrom and getTo. run registers this instance under "DatePeriod", the key every
 * instance method uses to look itself up through DnqUtils, and then calls init.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main._FormatTables;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

/**
 * Instance methods work on the entity passed as _this_what, not on this object. Before calling a
 * sibling method they re-resolve the registered DatePeriodImpl through DnqUtils.
 */
public class DatePeriodImpl extends BasePersistentClassImpl {
  /**
   * Type codes stored in each entity's type property. They must equal the numbers passed to
   * constructor and updateConstructor in init, because getFrom, getTo and getDescription switch on
   * them. A stored value outside 1 to 15 makes those methods throw IllegalArgumentException.
   */
  public static final int TODAY_CONST = 1;
  public static final int YESTERDAY_CONST = 2;
  public static final int FRIDAY_CONST = 3;
  public static final int THURSDAY_CONST = 4;
  public static final int WEDNESDAY_CONST = 5;
  public static final int TUESDAY_CONST = 6;
  public static final int MONDAY_CONST = 7;
  public static final int LAST_WEEK_CONST = 8;
  public static final int TWO_WEEKS_AGO_CONST = 9;
  public static final int THREE_WEEKS_AGO_CONST = 10;
  public static final int EARLIER_THIS_MONTH_CONST = 11;
  public static final int LAST_MONTH_CONST = 12;
  public static final int OLDER_CONST = 13;
  public static final int THIS_WEEK_CONST = 14;
  public static final int THIS_MONTH_CONST = 15;

  /**
   * Cached enum entities filled by init. They are null until init runs, and initedForCurrentStore
   * clears all of them when the configured store has changed.
   */
  public static Entity TODAY;
  public static Entity YESTERDAY;
  public static Entity FRIDAY;
  public static Entity THURSDAY;
  public static Entity WEDNESDAY;
  public static Entity TUESDAY;
  public static Entity MONDAY;
  public static Entity LAST_WEEK;
  public static Entity TWO_WEEKS_AGO;
  public static Entity THREE_WEEKS_AGO;
  public static Entity EARLIER_THIS_MONTH;
  public static Entity LAST_MONTH;
  public static Entity OLDER;
  public static Entity THIS_WEEK;
  public static Entity THIS_MONTH;
  /**
   * Set only after init has assigned all fifteen constants; together with initedForCurrentStore it
   * lets later init calls return early.
   */
  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(DatePeriodImpl.class);

  /**
   * Registration comes first so the "DatePeriod" lookups inside the instance methods find this
   * object; init then loads or creates the constants.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("DatePeriod", this);
    init();
  }

  /**
   * The stored Integer is unboxed, so the entity needs a type value; the result picks the case in
   * the switches below.
   */
  public int getType(final Entity _this_what) {
    return ((int) ((Integer) PrimitiveAssociationSemantics.get(_this_what, "type", Integer.class, null)));
  }

  public String getName(final Entity _this_what) {
    return ((String) PrimitiveAssociationSemantics.get(_this_what, "name", String.class, null));
  }

  /**
   * Returns the lower bound of the period in epoch milliseconds, which matches treats as
   * inclusive, or null when there is no lower bound (only OLDER). today, thisWeek and thisMonth
   * are the current time floored to the start of the day, week and month. Example: if thisWeek is
   * Monday 00:00, FRIDAY starts at that week's Friday 00:00 (ISO day-of-week 5), and LAST_WEEK
   * starts at the Monday seven days earlier.
   */
  public Long getFrom(final Entity _this_what) {
    final Long today = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.dayOfMonth());
    final Long thisWeek = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.weekOfWeekyear());
    final Long thisMonth = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.monthOfYear());
    switch (((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getType(_this_what)) {
      case TODAY_CONST:
        return today;
      case YESTERDAY_CONST:
        return DateTimeOperations.minus(today, Period.days(1));
      case FRIDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 5);
      case THURSDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 4);
      case WEDNESDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 3);
      case TUESDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 2);
      case MONDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 1);
      // Week spans step back from the current week start, so LAST_WEEK, TWO_WEEKS_AGO and
      // THREE_WEEKS_AGO are consecutive whole weeks ending at thisWeek.
      case LAST_WEEK_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(1));
      case TWO_WEEKS_AGO_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(2));
      case THREE_WEEKS_AGO_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(3));
      // EARLIER_THIS_MONTH and THIS_MONTH share this start and differ only in getTo.
      case EARLIER_THIS_MONTH_CONST:
        return thisMonth;
      case LAST_MONTH_CONST:
        return DateTimeOperations.minus(thisMonth, Period.months(1));
      case OLDER_CONST:
        return null;
      case THIS_WEEK_CONST:
        return thisWeek;
      case THIS_MONTH_CONST:
        return thisMonth;
      default:
        // The message reads the raw property again, so it shows the unexpected stored value.
        throw new IllegalArgumentException(("Unknown period type [" + (Integer) PrimitiveAssociationSemantics.get(_this_what, "type", Integer.class, null) + "]"));
    }
  }

  /**
   * Returns the upper bound, which matches treats as exclusive, or null for TODAY, THIS_WEEK and
   * THIS_MONTH, which stay open up to the present. Each bound equals the start of the next newer
   * period. YESTERDAY ends at today, a weekday ends at the following day's 00:00 (MONDAY ends at
   * day 2), and LAST_MONTH ends at thisMonth.
   */
  public Long getTo(final Entity _this_what) {
    final Long today = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.dayOfMonth());
    final Long thisWeek = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.weekOfWeekyear());
    final Long thisMonth = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.monthOfYear());
    switch (((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getType(_this_what)) {
      case TODAY_CONST:
        return null;
      case YESTERDAY_CONST:
        return today;
      case FRIDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 6);
      case THURSDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 5);
      case WEDNESDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 4);
      case TUESDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 3);
      case MONDAY_CONST:
        return DateTimeOperations.with(thisWeek, DateTimeFieldType.dayOfWeek(), 2);
      case LAST_WEEK_CONST:
        return thisWeek;
      case TWO_WEEKS_AGO_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(1));
      case THREE_WEEKS_AGO_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(2));
      // Ends where THREE_WEEKS_AGO starts, so with getFrom this spans the 1st of the month up to
      // that week. If that week starts on the 1st the span is empty, which getBusinessPeriods
      // checks for.
      case EARLIER_THIS_MONTH_CONST:
        return DateTimeOperations.minus(thisWeek, Period.weeks(3));
      case LAST_MONTH_CONST:
        return thisMonth;
      // OLDER covers everything before the start of last month, the point where LAST_MONTH begins.
      case OLDER_CONST:
        return DateTimeOperations.minus(thisMonth, Period.months(1));
      case THIS_WEEK_CONST:
        return null;
      case THIS_MONTH_CONST:
        return null;
      default:
        throw new IllegalArgumentException(("Unknown period type [" + (Integer) PrimitiveAssociationSemantics.get(_this_what, "type", Integer.class, null) + "]"));
    }
  }

  /**
   * Builds display text from getFrom and getTo, formatted with the "humanDate" formatter.
   * Single-day periods print their start date plus a fixed whole-day clock text. Week and month
   * ranges print both bounds, and OLDER prints only its upper bound. THIS_WEEK and THIS_MONTH
   * print the start and the words "to this moment". Other types throw, as in getFrom.
   */
  public String getDescription(final Entity _this_what) {
    switch (((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getType(_this_what)) {
      case TODAY_CONST:
      case YESTERDAY_CONST:
      case FRIDAY_CONST:
      case THURSDAY_CONST:
      case WEDNESDAY_CONST:
      case TUESDAY_CONST:
      case MONDAY_CONST:
        // The clock suffix is fixed text; the span used by matches and the filters runs to the
        // next day's 00:00.
        return (DateTimeOperations.print(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null) + " from 00:00 to 23:59");
      case LAST_WEEK_CONST:
      case TWO_WEEKS_AGO_CONST:
      case THREE_WEEKS_AGO_CONST:
      case EARLIER_THIS_MONTH_CONST:
      case LAST_MONTH_CONST:
        return ("Period from " + DateTimeOperations.print(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null) + " to " + DateTimeOperations.print(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null));
      case OLDER_CONST:
        return ("After " + DateTimeOperations.print(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null));
      case THIS_WEEK_CONST:
      case THIS_MONTH_CONST:
        return ("Period from " + DateTimeOperations.print(((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null) + " to this moment");
      default:
        throw new IllegalArgumentException(("Unknown period type [" + (Integer) PrimitiveAssociationSemantics.get(_this_what, "type", Integer.class, null) + "]"));
    }
  }

  /**
   * Narrows issues to the period by their created timestamp. Each non-null bound wraps the
   * iterable in one more query node, so with both bounds the upper range applies on top of the
   * lower one. A null bound leaves that side open: OLDER gets only the upper range, while TODAY,
   * THIS_WEEK and THIS_MONTH get only the lower. Long.MAX_VALUE and 0L fill the open end of each
   * one-sided range.
   */
  public Iterable<Entity> filterByCreated(Iterable<Entity> issues, final Entity _this_what) {
    final Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what);
    final Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what);
    if (DateTimeOperations.isNotNull(from)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("created", DateTimeOperations.roundFloor(from, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE));
    }
    if (DateTimeOperations.isNotNull(to)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("created", 0L, DateTimeOperations.roundFloor(to, DateTimeFieldType.millisOfSecond())));
    }
    return issues;
  }

  /**
   * Same bounds and wrapping as filterByCreated, applied to the issue's updated property.
   */
  public Iterable<Entity> filterByUpdated(Iterable<Entity> issues, final Entity _this_what) {
    final Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what);
    final Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what);
    if (DateTimeOperations.isNotNull(from)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("updated", DateTimeOperations.roundFloor(from, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE));
    }
    if (DateTimeOperations.isNotNull(to)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("updated", 0L, DateTimeOperations.roundFloor(to, DateTimeFieldType.millisOfSecond())));
    }
    return issues;
  }

  /**
   * Same scheme as filterByCreated, applied to the issue's resolved property.
   */
  public Iterable<Entity> filterByResolved(Iterable<Entity> issues, final Entity _this_what) {
    final Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what);
    final Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what);
    if (DateTimeOperations.isNotNull(from)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("resolved", DateTimeOperations.roundFloor(from, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE));
    }
    if (DateTimeOperations.isNotNull(to)) {
      issues = new TreeKeepingEntityIterable(issues, "Issue", new QueryTree.PropertyRange("resolved", 0L, DateTimeOperations.roundFloor(to, DateTimeFieldType.millisOfSecond())));
    }
    return issues;
  }

  /**
   * Applies the same bounds to comments, querying the created property of the "IssueComment" type
   * instead of "Issue".
   */
  public Iterable<Entity> filterByCommented(Iterable<Entity> comments, final Entity _this_what) {
    final Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what);
    final Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what);
    if (DateTimeOperations.isNotNull(from)) {
      comments = new TreeKeepingEntityIterable(comments, "IssueComment", new QueryTree.PropertyRange("created", DateTimeOperations.roundFloor(from, DateTimeFieldType.millisOfSecond()), Long.MAX_VALUE));
    }
    if (DateTimeOperations.isNotNull(to)) {
      comments = new TreeKeepingEntityIterable(comments, "IssueComment", new QueryTree.PropertyRange("created", 0L, DateTimeOperations.roundFloor(to, DateTimeFieldType.millisOfSecond())));
    }
    return comments;
  }

  /**
   * Tests one timestamp against the period: from <= date and date < to, compared at millisecond
   * precision, with each check skipped when its bound is null. A null date never matches. Example:
   * for YESTERDAY, a date exactly at today 00:00 fails the LT check and matches TODAY instead, so
   * adjacent periods do not overlap.
   */
  public boolean matches(final Long date, final Entity _this_what) {
    boolean result = true;
    if (DateTimeOperations.isNotNull(date)) {
      final Long to = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getTo(_this_what);
      final Long from = ((DatePeriodImpl) DnqUtils.getPersistentClassInstance(_this_what, "DatePeriod")).getFrom(_this_what);
      if (DateTimeOperations.isNotNull(from)) {
        result = DateTimeOperations.compare(from, CompareType.valueOf("LE"), date, DateTimeFieldType.millisOfSecond());
      }
      if (DateTimeOperations.isNotNull(to)) {
        // The result of the lower-bound check is carried over, so both conditions must hold.
        result = result && DateTimeOperations.compare(date, CompareType.valueOf("LT"), to, DateTimeFieldType.millisOfSecond());
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Creates a new DatePeriod entity in the current transient session when _entity is null,
   * otherwise reuses the given one, then writes all three properties. init always passes null
   * here, and only when find returned nothing for the constant name.
   */
  private static Entity constructor(final int _type, final String _name, final String __ENUM_CONST_NAME__, final Entity _entity) {
    Entity _this_what;
    if (EntityOperations.<Entity>equals(_entity, null)) {
      _this_what = DnqUtils.getCurrentTransientSession().newEntity("DatePeriod");
    } else {
      _this_what = _entity;
    }
    PrimitiveAssociationSemantics.set(_this_what, "type", _type, Integer.class);
    PrimitiveAssociationSemantics.set(_this_what, "name", _name, String.class);
    PrimitiveAssociationSemantics.set(_this_what, "__ENUM_CONST_NAME__", __ENUM_CONST_NAME__, String.class);
    return _this_what;
  }

  /**
   * Rewrites only type and name on an existing entity. The __ENUM_CONST_NAME__ key stays as found,
   * so the constant is still located by the same name while its code and label follow the values
   * in init.
   */
  public static void updateConstructor(final int _type, final String _name, final Entity _this_what) {
    PrimitiveAssociationSemantics.set(_this_what, "type", _type, Integer.class);
    PrimitiveAssociationSemantics.set(_this_what, "name", _name, String.class);
  }

  /**
   * Loads every constant by the same steps: find it by constant name, create it if absent,
   * otherwise refresh its type and name. Existing entities are updated on every full run, so
   * changing a label or code here changes the stored entity. The early return applies only after a
   * complete run against the store currently configured.
   */
  public static void init() {
    // INITED is checked first, so initedForCurrentStore, which dereferences TODAY, runs only after
    // an earlier complete init.
    if (INITED && initedForCurrentStore()) {
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [DatePeriod]");
    }
    // Runs before any constant is loaded; here it, like initStaticVariables below, has an empty
    // body.
    initReferencedEnums();
    TODAY = find("TODAY");
    if (EntityOperations.<Entity>equals(TODAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [TODAY]");
      }
      TODAY = constructor(1, "Today", "TODAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [TODAY]");
      }
      updateConstructor(1, "Today", TODAY);
    }
    YESTERDAY = find("YESTERDAY");
    if (EntityOperations.<Entity>equals(YESTERDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [YESTERDAY]");
      }
      YESTERDAY = constructor(2, "Yesterday", "YESTERDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [YESTERDAY]");
      }
      updateConstructor(2, "Yesterday", YESTERDAY);
    }
    FRIDAY = find("FRIDAY");
    if (EntityOperations.<Entity>equals(FRIDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [FRIDAY]");
      }
      FRIDAY = constructor(3, "Friday", "FRIDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [FRIDAY]");
      }
      updateConstructor(3, "Friday", FRIDAY);
    }
    THURSDAY = find("THURSDAY");
    if (EntityOperations.<Entity>equals(THURSDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [THURSDAY]");
      }
      THURSDAY = constructor(4, "Thursday", "THURSDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [THURSDAY]");
      }
      updateConstructor(4, "Thursday", THURSDAY);
    }
    WEDNESDAY = find("WEDNESDAY");
    if (EntityOperations.<Entity>equals(WEDNESDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [WEDNESDAY]");
      }
      WEDNESDAY = constructor(5, "Wednesday", "WEDNESDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [WEDNESDAY]");
      }
      updateConstructor(5, "Wednesday", WEDNESDAY);
    }
    TUESDAY = find("TUESDAY");
    if (EntityOperations.<Entity>equals(TUESDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [TUESDAY]");
      }
      TUESDAY = constructor(6, "Tuesday", "TUESDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [TUESDAY]");
      }
      updateConstructor(6, "Tuesday", TUESDAY);
    }
    MONDAY = find("MONDAY");
    if (EntityOperations.<Entity>equals(MONDAY, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [MONDAY]");
      }
      MONDAY = constructor(7, "Monday", "MONDAY", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [MONDAY]");
      }
      updateConstructor(7, "Monday", MONDAY);
    }
    LAST_WEEK = find("LAST_WEEK");
    if (EntityOperations.<Entity>equals(LAST_WEEK, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [LAST_WEEK]");
      }
      LAST_WEEK = constructor(8, "Last week", "LAST_WEEK", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [LAST_WEEK]");
      }
      updateConstructor(8, "Last week", LAST_WEEK);
    }
    TWO_WEEKS_AGO = find("TWO_WEEKS_AGO");
    if (EntityOperations.<Entity>equals(TWO_WEEKS_AGO, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [TWO_WEEKS_AGO]");
      }
      TWO_WEEKS_AGO = constructor(9, "Two weeks ago", "TWO_WEEKS_AGO", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [TWO_WEEKS_AGO]");
      }
      updateConstructor(9, "Two weeks ago", TWO_WEEKS_AGO);
    }
    THREE_WEEKS_AGO = find("THREE_WEEKS_AGO");
    if (EntityOperations.<Entity>equals(THREE_WEEKS_AGO, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [THREE_WEEKS_AGO]");
      }
      THREE_WEEKS_AGO = constructor(10, "Three weeks ago", "THREE_WEEKS_AGO", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [THREE_WEEKS_AGO]");
      }
      updateConstructor(10, "Three weeks ago", THREE_WEEKS_AGO);
    }
    EARLIER_THIS_MONTH = find("EARLIER_THIS_MONTH");
    if (EntityOperations.<Entity>equals(EARLIER_THIS_MONTH, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [EARLIER_THIS_MONTH]");
      }
      EARLIER_THIS_MONTH = constructor(11, "Earlier this month", "EARLIER_THIS_MONTH", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [EARLIER_THIS_MONTH]");
      }
      updateConstructor(11, "Earlier this month", EARLIER_THIS_MONTH);
    }
    LAST_MONTH = find("LAST_MONTH");
    if (EntityOperations.<Entity>equals(LAST_MONTH, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [LAST_MONTH]");
      }
      LAST_MONTH = constructor(12, "Last month", "LAST_MONTH", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [LAST_MONTH]");
      }
      updateConstructor(12, "Last month", LAST_MONTH);
    }
    OLDER = find("OLDER");
    if (EntityOperations.<Entity>equals(OLDER, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [OLDER]");
      }
      OLDER = constructor(13, "Older", "OLDER", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [OLDER]");
      }
      updateConstructor(13, "Older", OLDER);
    }
    THIS_WEEK = find("THIS_WEEK");
    if (EntityOperations.<Entity>equals(THIS_WEEK, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [THIS_WEEK]");
      }
      THIS_WEEK = constructor(14, "This week", "THIS_WEEK", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [THIS_WEEK]");
      }
      updateConstructor(14, "This week", THIS_WEEK);
    }
    THIS_MONTH = find("THIS_MONTH");
    if (EntityOperations.<Entity>equals(THIS_MONTH, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [THIS_MONTH]");
      }
      THIS_MONTH = constructor(15, "This month", "THIS_MONTH", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [THIS_MONTH]");
      }
      updateConstructor(15, "This month", THIS_MONTH);
    }


    // INITED is set only after these final steps, once all fifteen constants are assigned.
    initStaticVariables();
    INITED = true;
  }

  /**
   * Compares the store that owns the cached TODAY entity with the "transientEntityStore" bean from
   * ServiceLocator. The comparison is by identity, not equality. When they differ, every cached
   * constant is cleared and false is returned, so init reloads all of them from the new store.
   */
  private static boolean initedForCurrentStore() {
    TransientEntityStore initedForStore = (TransientEntityStore) TODAY.getStore();
    boolean res = (initedForStore == (TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    if (!res) {
      TODAY = null;
      YESTERDAY = null;
      FRIDAY = null;
      THURSDAY = null;
      WEDNESDAY = null;
      TUESDAY = null;
      MONDAY = null;
      LAST_WEEK = null;
      TWO_WEEKS_AGO = null;
      THREE_WEEKS_AGO = null;
      EARLIER_THIS_MONTH = null;
      LAST_MONTH = null;
      OLDER = null;
      THIS_WEEK = null;
      THIS_MONTH = null;
    }
    return res;
  }

  private static void initStaticVariables() {
  }

  private static void initReferencedEnums() {
  }

  /**
   * Queries DatePeriod entities whose __ENUM_CONST_NAME__ equals the given name. Returns the first
   * one, or null when none exists; if several match, only the first is used.
   */
  private static Entity find(final String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug(("Look for enum const [" + enumConstName + "]"));
    }
    Iterable<Entity> s = new TreeKeepingEntityIterable(null, "DatePeriod", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.<Entity>isEmpty(s)) {
      return null;
    }
    return ((Entity) (QueryOperations.<Entity>getFirst(s)));
  }

  /**
   * Lists the periods to offer for the current date, newest first. The order is TODAY, then
   * YESTERDAY and earlier weekdays of this week where they exist, then the three past weeks,
   * EARLIER_THIS_MONTH when it covers any days, LAST_MONTH and OLDER. It reads the static
   * constants, so init must have run. Example for a Thursday: TODAY, YESTERDAY, TUESDAY, MONDAY,
   * LAST_WEEK, TWO_WEEKS_AGO, THREE_WEEKS_AGO, maybe EARLIER_THIS_MONTH, LAST_MONTH, OLDER.
   */
  public static Iterable<Entity> getBusinessPeriods() {
    final List<Entity> res = ListSequence.<Entity>fromList(new ArrayList<Entity>());
    Long dateFrom;
    final Long today = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.dayOfMonth());
    final Long thisWeek = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.weekOfWeekyear());
    final Long thisMonth = DateTimeOperations.roundFloor(System.currentTimeMillis(), DateTimeFieldType.monthOfYear());
    ListSequence.<Entity>fromList(res).addElement(TODAY);
    // Day-of-week uses ISO numbering, 1 for Monday through 7 for Sunday. On Monday YESTERDAY is
    // left out, and TODAY is followed directly by the week entries.
    if ((DateTimeOperations.get(today, DateTimeFieldType.dayOfWeek())) >= 2) {
      ListSequence.<Entity>fromList(res).addElement(YESTERDAY);
    }
    // From Wednesday on there is a weekday before yesterday. On Sunday the walk starts at Friday
    // and adds FRIDAY down to MONDAY. On Saturday it starts at Thursday, since yesterday is then
    // Friday.
    if ((DateTimeOperations.get(today, DateTimeFieldType.dayOfWeek())) >= 3) {
      // walk back from the day before yesterday while still on a working day
      dateFrom = DateTimeArithmetics.minus(today, Period.days(2));
      // The loop ends when it reaches a Saturday or Sunday (day 6 or 7), so it adds at most five
      // weekdays.
      while (true) {
        if ((((DateTimeOperations.get(dateFrom, DateTimeFieldType.dayOfWeek()) >= 1) && (DateTimeOperations.get(dateFrom, DateTimeFieldType.dayOfWeek()) <= 5)))) {
          // The day number 1 to 5 minus one indexes MONDAY to FRIDAY in getDays.
          ListSequence.<Entity>fromList(res).addElement(getDays()[(DateTimeOperations.get(dateFrom, DateTimeFieldType.dayOfWeek()) - 1)]);
          dateFrom = DateTimeArithmetics.minus(dateFrom, Period.days(1));
        } else {
          break;
        }
      }
    }
    ListSequence.<Entity>fromList(res).addElement(LAST_WEEK);
    ListSequence.<Entity>fromList(res).addElement(TWO_WEEKS_AGO);
    ListSequence.<Entity>fromList(res).addElement(THREE_WEEKS_AGO);
    final Long twoWeeksAgo = DateTimeArithmetics.minus(thisWeek, Period.weeks(2));
    final Long threeWeeksAgo = DateTimeArithmetics.minus(thisWeek, Period.weeks(3));
    // EARLIER_THIS_MONTH is offered only when the weeks starting two and three weeks back begin in
    // the current month, and the earlier of them does not start on the 1st.
    if ((DateTimeOperations.get(twoWeeksAgo, DateTimeFieldType.monthOfYear())) == (DateTimeOperations.get(threeWeeksAgo, DateTimeFieldType.monthOfYear())) && (DateTimeOperations.get(threeWeeksAgo, DateTimeFieldType.monthOfYear())) == (DateTimeOperations.get(thisMonth, DateTimeFieldType.monthOfYear()))) {
      // Example: if this week starts on the 24th, three weeks back starts on the 3rd, so the entry
      // covers the 1st and 2nd. If this week starts on the 22nd, three weeks back is the 1st, the
      // span from getFrom to getTo would be empty, and the entry is skipped.
      if ((DateTimeOperations.get(threeWeeksAgo, DateTimeFieldType.dayOfMonth())) != 1) {
        ListSequence.<Entity>fromList(res).addElement(EARLIER_THIS_MONTH);
      }
    }
    ListSequence.<Entity>fromList(res).addElement(LAST_MONTH);
    ListSequence.<Entity>fromList(res).addElement(OLDER);
    return res;
  }

  /**
   * Builds a fresh array from the current static fields on each call, in ISO weekday order, so the
   * entries reflect the latest init.
   */
  private static Entity[] getDays() {
    return new Entity[]{MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY};
  }

  /**
   * An empty selection counts as no filter and returns true. Otherwise the date matches when any
   * period's matches accepts it. With a non-empty selection a null date returns false, because
   * matches rejects null.
   */
  public static boolean matchesPeriods(final Iterable<Entity> periods, final Long date) {
    if (QueryOperations.<Entity>isEmpty(periods)) {
      return true;
    }
    for (final Entity p : periods) {
      if (((DatePeriodImpl) DnqUtils.getPersistentClassInstance(p, "DatePeriod")).matches(date, p)) {
        return true;
      }
    }
    return false;
  }

}
