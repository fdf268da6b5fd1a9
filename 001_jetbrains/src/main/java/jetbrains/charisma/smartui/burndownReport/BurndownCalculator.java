/*
 * Builds the data for a burndown chart of a report's issues over a sprint range taken from the
 * report's configuration. The constructor fixes the range, the y-axis label and how an issue's
 * estimate is read. calculate then seeds one remaining-effort value per day, replays each issue's
 * history and work items against those days, and trims the series once all issues are resolved.
 * The per-day maps progress, spentTime and allIssuesResolved are shared by calculate,
 * processIssueHistory and getSpentTimePerIssue, so the helpers only make sense inside a calculate
 * run, which executes under the report owner's principal and time zone.
 */
package jetbrains.charisma.smartui.burndownReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;

/**
 * Each instance is tied to one report: start, finish and the estimate reader are fixed at
 * construction. calculate rebuilds progress and spentTime on each call, but allIssuesResolved is
 * created only once, with the instance.
 */
public class BurndownCalculator {
  protected static Log log = LogFactory.getLog(BurndownCalculator.class);
  private String yLabel;
  /**
   * Reads an issue's estimate as a float. It stays null when no estimation field is configured or
   * the field's type is not period, integer or float, and then estimate counts every issue as 1.
   */
  private _FunctionTypes._return_P1_E0<? extends Float, ? super Entity> estimationFieldValueGetter;
  /**
   * Remaining effort keyed by day start. Past and current days start at the maximum estimation and
   * are reduced issue by issue; future days hold -1.
   */
  private Map<Long, Float> progress;
  /**
   * Per day start, the sum of each issue's cumulative spent time, filled only for issues whose
   * project tracks time against the estimation field.
   */
  private Map<Long, Float> spentTime;
  /**
   * Per day start, from the sprint's last day onward: true until some issue is seen unresolved on
   * that day.
   */
  private Map<Long, Boolean> allIssuesResolved = MapSequence.fromMap(new HashMap<Long, Boolean>());
  private Entity timePrototype;
  /**
   * Range bounds in epoch milliseconds, from the configuration's range at construction time;
   * calculate widens them to whole days.
   */
  private Long start;
  private Long finish;
  /**
   * Set when any issue's time tracking feeds spentTime; it switches the y label and makes the
   * result include spentTime.
   */
  private boolean spentTimeIsUsed;
  private Entity report;

  public BurndownCalculator(Entity report) {
    this.report = report;
    // A null prototype means no estimation field is configured, so issues are counted rather than
    // summed by effort.
    timePrototype = ((BurndownConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "config"), "BurndownConfig")).getEstimationPrototype(AssociationSemantics.getToOne(report, "config"));
    if (!(EntityOperations.equals(timePrototype, null))) {
      yLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateBurndownJob.Effort_remaining_{time_field_name}", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getNamePresentation(timePrototype)});
      final CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(timePrototype, "AbstractCustomFieldPrototype")).getType(timePrototype);
      // Period values are converted to minutes, so all three field kinds yield a single float
      // scale.
      if ((type instanceof PeriodFieldType)) {
        estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
          public Float invoke(Entity issue) {
            Integer v = ((PeriodFieldType) type).getValueInMinutes(issue, timePrototype);
            return (v == null ? null : v.floatValue());
          }
        };
      } else if ((type instanceof IntegerFieldType)) {
        estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
          public Float invoke(Entity issue) {
            Integer v = (Integer) type.getValue(issue, timePrototype);
            return (v == null ? null : v.floatValue());
          }
        };
      } else if ((type instanceof FloatFieldType)) {
        estimationFieldValueGetter = new _FunctionTypes._return_P1_E0<Float, Entity>() {
          public Float invoke(Entity issue) {
            return ((Float) type.getValue(issue, timePrototype));
          }
        };
      }
    } else {
      yLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateBurndownJob.Remaining_tasks");
    }
    // Both bounds use the same instant, so a range relative to now cannot shift between the two
    // getRange calls.
    Long currentTime = System.currentTimeMillis();
    start = ((BurndownConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "config"), "BurndownConfig")).getRange(currentTime, AssociationSemantics.getToOne(report, "config")).getFrom();
    finish = ((BurndownConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "config"), "BurndownConfig")).getRange(currentTime, AssociationSemantics.getToOne(report, "config")).getTo();
  }

  /**
   * Returns the actual progress, the ideal line and, when used, spent time, and updates
   * calculator.progress as a percentage of issues processed. The temporary principal set at the
   * start is unset in the finally block even if processing throws.
   */
  public BurndownReportResult calculate(ReportCalculator calculator) {
    long calculationStarted = System.currentTimeMillis();
    // Insertion order (access order false) keeps the day keys chronological, because the seeding
    // loop below inserts days from oldest to newest.
    progress = MapSequence.fromMap(new LinkedHashMap<Long, Float>(16, (float) 0.75, false));
    spentTime = MapSequence.fromMap(new LinkedHashMap<Long, Float>(16, (float) 0.75, false));
    spentTimeIsUsed = false;
    List<Tuples._2<Long, Long>> dates = ListSequence.fromList(new ArrayList<Tuples._2<Long, Long>>());
    DateTimeField millisOfDayField;
    Long startSprint;
    Long finishSprint;
    Long maxDate;
    float idealBurndownMaxValue;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(report, "owner"));
      DateTimeZone timezone = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "owner"), "User")).getTimeZone(AssociationSemantics.getToOne(report, "owner"));
      millisOfDayField = DateTimeFieldType.millisOfDay().getField(ISOChronology.getInstance(timezone));
      // Day bounds use the owner's time zone: startSprint is the first millisecond of the start
      // day and finishSprint the last millisecond of the finish day.
      startSprint = millisOfDayField.set(start, millisOfDayField.getMinimumValue(start));
      finishSprint = millisOfDayField.set(finish, millisOfDayField.getMaximumValue(finish));
      // The starting value covers only issues not already resolved when the sprint began.
      idealBurndownMaxValue = getMaximumEstimation(startSprint);
      long halfSprintLength = (DateTimeOperations.convert(DateTimeArithmetics.minus(finishSprint, startSprint))) / 2;
      // The chart runs at least one day past the sprint end and at most half a sprint past it, but
      // not beyond tomorrow. For a 10-day sprint viewed 2 days after its end, max(finish+1d,
      // min(now+1d, finish+5d)) gives about finish+3d.
      maxDate = Math.max(DateTimeArithmetics.plus(finishSprint, Period.days(1)).longValue(), Math.min(DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1)).longValue(), finishSprint + halfSprintLength));
      for (Long date = start; DateTimeOperations.compare(date, CompareType.LT, maxDate, DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
        long dayStart = millisOfDayField.set(date, millisOfDayField.getMinimumValue(date));
        long dayFinish = millisOfDayField.set(date, millisOfDayField.getMaximumValue(date));
        // Days ending before this time tomorrow can be computed. They are seeded with the full
        // maximum and prepended, so dates lists them newest first.
        if (dayFinish < DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1))) {
          MapSequence.fromMap(progress).put(dayStart, new Float(idealBurndownMaxValue));
          MapSequence.fromMap(spentTime).put(dayStart, new Float(0));
          dates.add(0, MultiTuple.<Long,Long>from(dayStart, dayFinish));
        } else {
          // -1 marks days still in the future.
          MapSequence.fromMap(progress).put(dayStart, new Float(-1));
          MapSequence.fromMap(spentTime).put(dayStart, new Float(-1));
        }
        // Only days from the sprint's last day onward are tracked for full resolution;
        // processIssueHistory clears the flag on days where an issue is unresolved.
        if (DateTimeOperations.compare(date, CompareType.GT, DateTimeArithmetics.minus(finishSprint, Period.days(1)), DateTimeFieldType.millisOfSecond())) {
          MapSequence.fromMap(allIssuesResolved).put(dayStart, true);
        }
      }
      Iterable<Entity> issues = ((BurndownConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "config"), "BurndownConfig")).getIssues(AssociationSemantics.getToOne(report, "config"));
      int step = 0;
      int size = QueryOperations.getSize(issues);
      for (Entity issue : Sequence.fromIterable(issues)) {
        processIssueHistory(issue, startSprint, finishSprint, dates);
        step++;
        // Integer percentage of issues done, e.g. 3 of 8 gives 37. An empty issue set never enters
        // the loop, so size is never used as a zero divisor here.
        calculator.progress = 100 * step / size;
      }
      Long allIssuesResolvedTime = null;
      // Finds the first day, starting at the sprint end, on which every issue was resolved; the
      // series is cut from the following day.
      for (Long date = finishSprint; DateTimeOperations.compare(date, CompareType.LT, maxDate, DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
        Long dayStart = millisOfDayField.set(date, millisOfDayField.getMinimumValue(date));
        Boolean allIssuesResolvedAtDate = MapSequence.fromMap(allIssuesResolved).get(dayStart);
        if (allIssuesResolvedAtDate != null && allIssuesResolvedAtDate) {
          allIssuesResolvedTime = DateTimeArithmetics.plus(dayStart, Period.days(1));
          break;
        }
      }
      if (DateTimeOperations.compare(allIssuesResolvedTime, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        // Keys are removed by stepping one day at a time from that point up to tomorrow, so
        // progress has no entries after the day all issues were resolved.
        for (Long date = allIssuesResolvedTime; DateTimeOperations.compare(date, CompareType.LT, DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1)), DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
          MapSequence.fromMap(progress).removeKey(date);
        }
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    if (spentTimeIsUsed) {
      yLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownCalculator.Effort_remaining/spent");
    }
    if (log.isInfoEnabled()) {
      log.info("Burndown calculation finished in " + ((System.currentTimeMillis() - calculationStarted) / 1000) + " seconds");
    }
    // The x label depends on the report's hidden flag, and spentTime is passed only when some
    // issue used time tracking.
    return new BurndownReportResult(progress, getIdealBurndown(idealBurndownMaxValue, millisOfDayField), (spentTimeIsUsed ? spentTime : null), finish, ((Boolean) PrimitiveAssociationSemantics.get(report, "hidden", Boolean.class, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownCalculator.Sprint_timeline") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BurndownCalculator.Timeline")), yLabel);
  }

  /**
   * Builds the target line: the maximum falls in equal steps on each working day and stays flat on
   * other days. With a maximum of 10 and five working days after start, step is 2, so the values
   * are 10 at start, then 8, 6, 4, 2 on successive workdays, and 0 on the finish day.
   */
  private Map<Long, Float> getIdealBurndown(float idealBurndownMaxValue, DateTimeField millisOfDayField) {
    Map<Long, Float> idealBurndown = MapSequence.fromMap(new LinkedHashMap<Long, Float>(16, (float) 0.75, false));
    int sumOfAllWorkPiecesOfBurndown = 0;
    // Counts working days after the start day, up to and including the finish day.
    for (Long date = DateTimeArithmetics.plus(start, Period.days(1)); DateTimeOperations.compare(date, CompareType.LT, DateTimeArithmetics.plus(finish, Period.days(1)), DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
      if ((((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).isWorkDay(date, (Entity) ServiceLocator.getBean("workTimeSettings")))) {
        sumOfAllWorkPiecesOfBurndown++;
      }
    }
    float step = 0;
    // With no working days the step stays 0, so every day keeps the maximum, including the finish
    // day below.
    if (sumOfAllWorkPiecesOfBurndown > 0) {
      step = new Float(idealBurndownMaxValue / sumOfAllWorkPiecesOfBurndown);
    }
    int sumOfPassedWorkPiecesOfBurndown = 0;
    float prevValue = idealBurndownMaxValue;
    long dayStart = millisOfDayField.set(start, millisOfDayField.getMinimumValue(start));
    MapSequence.fromMap(idealBurndown).put(dayStart, prevValue);
    for (Long date = DateTimeArithmetics.plus(start, Period.days(1)); DateTimeOperations.compare(date, CompareType.LT, finish, DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
      dayStart = millisOfDayField.set(date, millisOfDayField.getMinimumValue(date));
      if ((((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).isWorkDay(date, (Entity) ServiceLocator.getBean("workTimeSettings")))) {
        sumOfPassedWorkPiecesOfBurndown++;
        prevValue = (new Float(step * (sumOfAllWorkPiecesOfBurndown - sumOfPassedWorkPiecesOfBurndown)));
        MapSequence.fromMap(idealBurndown).put(dayStart, prevValue);
      } else {
        MapSequence.fromMap(idealBurndown).put(dayStart, prevValue);
      }
    }
    // The finish day is pinned to 0, or to the maximum when there were no working days.
    dayStart = millisOfDayField.set(finish, millisOfDayField.getMinimumValue(finish));
    if (sumOfAllWorkPiecesOfBurndown == 0) {
      MapSequence.fromMap(idealBurndown).put(dayStart, idealBurndownMaxValue);
    } else {
      MapSequence.fromMap(idealBurndown).put(dayStart, new Float(0));
    }
    return idealBurndown;
  }

  /**
   * Subtracts one issue's contribution from each day in progress by walking its history snapshots
   * and the newest-first dates together, inside a new transaction. A day receives the state of the
   * first snapshot visited whose update time is before the day's end. Days left over after the
   * history use the unresolved rule. The oldest day, fetched last, is never reduced, so it keeps
   * the starting maximum.
   */
  private void processIssueHistory(final Entity issue, final Long sprintStart, final Long sprintFinish, final Iterable<Tuples._2<Long, Long>> dates) {
    final Iterator<Tuples._2<Long, Long>> datesIterator = Sequence.fromIterable(dates).iterator();
    if (!(datesIterator.hasNext())) {
      return;
    }
    // day holds the day still waiting for a snapshot. estimate keeps the last positive estimate
    // seen, carried across snapshots.
    final Wrappers._T<Tuples._2<Long, Long>> day = new Wrappers._T<Tuples._2<Long, Long>>(null);
    final Wrappers._float estimate = new Wrappers._float(0);
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          Long issueCreated = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
          Map<Long, Float> spentTimePerIssue = getSpentTimePerIssue(issue, dates);
          for (Entity historyIssue : EventMethods.getHistoryIterable(issue)) {
            Long issueUpdated = (Long) PrimitiveAssociationSemantics.get(historyIssue, "updated", null);
            // Skips snapshots updated at or after the pending day's end.
            if (!(day.value != null && DateTimeOperations.compare((day.value)._1(), CompareType.LE, issueUpdated, DateTimeFieldType.millisOfSecond()))) {
              boolean resolved = ((IssueImpl) DnqUtils.getPersistentClassInstance(historyIssue, "Issue")).isResolved(historyIssue);

              // A zero or missing estimate does not overwrite an earlier positive one.
              float newEstimate = estimate(historyIssue);
              if (newEstimate > 0) {
                estimate.value = newEstimate;
              }
              do {
                if (day.value != null) {
                  // A resolved state removes the whole estimate, but only if the issue was created
                  // before the day's end and resolved after the sprint started. An unresolved
                  // state removes the cumulative spent time, capped at the estimate: with estimate
                  // 8 and 5 spent by that day, 5 is removed.
                  float delta = (resolved ? (DateTimeOperations.compare(issueCreated, CompareType.LT, (day.value)._1(), DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(historyIssue, "resolved", null), CompareType.GT, sprintStart, DateTimeFieldType.millisOfSecond()) ? estimate.value : 0) : Math.min(estimate.value, MapSequence.fromMap(spentTimePerIssue).get((day.value)._0())));
                  if (delta > 0) {
                    MapSequence.fromMap(progress).putValue((day.value)._0(), MapSequence.fromMap(progress).get((day.value)._0()) - (delta));
                  }
                  // An unresolved state on a day in the tracked tail marks that day as not fully
                  // resolved.
                  if (DateTimeOperations.compare((day.value)._0(), CompareType.GT, DateTimeArithmetics.minus(sprintFinish, Period.days(1)), DateTimeFieldType.millisOfSecond()) && !(resolved)) {
                    MapSequence.fromMap(allIssuesResolved).put((day.value)._0(), false);
                  }
                }
                day.value = datesIterator.next();
              }
              while (datesIterator.hasNext() && DateTimeOperations.compare((day.value)._1(), CompareType.GT, issueUpdated, DateTimeFieldType.millisOfSecond()));
              // Once the last, oldest day has been fetched, the walk ends.
              if (!(datesIterator.hasNext())) {
                break;
              }
            }
          }
          // Days older than every matched snapshot are treated as unresolved, using the issue's
          // current estimate if no positive one was seen.
          if (datesIterator.hasNext()) {
            if (estimate.value == 0) {
              estimate.value = estimate(issue);
            }
            do {
              MapSequence.fromMap(progress).putValue((day.value)._0(), MapSequence.fromMap(progress).get((day.value)._0()) - (Math.min(estimate.value, MapSequence.fromMap(spentTimePerIssue).get((day.value)._0()))));
              day.value = datesIterator.next();
            }
            while (datesIterator.hasNext());
          }
        } finally {
          // Reverting the transient session discards changes left by reading history snapshots,
          // whether or not the walk succeeded.
          DnqUtils.getCurrentTransientSession().revert();
        }
      }
    });

  }

  /**
   * Maps each date in dates to a running total of the issue's work-item time and adds it to
   * spentTime. Only projects with time tracking enabled, a spent-time field and an estimate field
   * whose prototype is timePrototype contribute; otherwise every day maps to 0. For example, with
   * items of 60 on day 5 and 120 on day 3 visited latest first, days 5 and later get 180, days 3
   * and 4 get 120, and older days get 0.
   */
  private Map<Long, Float> getSpentTimePerIssue(final Entity issue, Iterable<Tuples._2<Long, Long>> dates) {
    final Iterator<Tuples._2<Long, Long>> days = Sequence.fromIterable(dates).iterator();
    Map<Long, Float> result = MapSequence.fromMap(new HashMap<Long, Float>());
    final Wrappers._float spent = new Wrappers._float(0);
    Tuples._2<Long, Long> day = null;
    if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "enabled", Boolean.class, null) && !(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "timeSpent"), null)) && EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "estimate"), "prototype"), timePrototype)) {
      spentTimeIsUsed = true;
      Iterable<Entity> items = Sequence.fromIterable(QueryOperations.query(TimeTrackingProjectService.getIssueWorkItems(issue), "IssueWorkItem", new SortByProperty(null, "date", false))).toListSequence();
      Sequence.fromIterable(items).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // The running total starts from all work dated on or after the range start.
          if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(it, "date", null), CompareType.GE, start, DateTimeFieldType.millisOfSecond())) {
            spent.value += (float) ((int) (Integer) PrimitiveAssociationSemantics.get(it, "duration", Integer.class, null));
          }
        }
      });
      for (Entity item : Sequence.fromIterable(items)) {
        // Moving to older days records the current total for each day passed, until reaching a day
        // that starts at or before the item's date. The item's duration is then removed, so older
        // days no longer include it.
        if (day == null || DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(item, "date", null), CompareType.LT, day._0(), DateTimeFieldType.millisOfSecond())) {
          do {
            if (!(days.hasNext())) {
              break;
            }
            day = days.next();
            MapSequence.fromMap(result).put(day._0(), spent.value);
            // The oldest day, fetched last, is not added to spentTime, in line with progress,
            // where that day is never reduced.
            if (days.hasNext()) {
              MapSequence.fromMap(spentTime).putValue(day._0(), MapSequence.fromMap(spentTime).get(day._0()) + (spent.value));
            }
          }
          while (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(item, "date", null), CompareType.LT, day._0(), DateTimeFieldType.millisOfSecond()));
        }
        spent.value -= ((int) (Integer) PrimitiveAssociationSemantics.get(item, "duration", Integer.class, null));
      }
    }
    // Days not reached by any item, or all days when time tracking does not apply, get 0, so every
    // date in dates has a value.
    while (days.hasNext()) {
      day = days.next();
      MapSequence.fromMap(result).put(day._0(), new Float(0));
    }
    return result;
  }

  /**
   * Sums the current estimates of issues not resolved at or before periodStart; without an
   * estimation field this simply counts those issues. Issues resolved after periodStart are still
   * included.
   */
  private float getMaximumEstimation(Long periodStart) {
    float accum = 0;
    if (log.isTraceEnabled()) {
      log.trace("Get max estimate start date: " + DateTimeOperations.print(DateTimeOperations.convert(periodStart, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH));
    }
    for (Entity issue : Sequence.fromIterable(((BurndownConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "config"), "BurndownConfig")).getIssues(AssociationSemantics.getToOne(report, "config")))) {
      if (log.isTraceEnabled()) {
        log.trace("  Get estimate for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " sprint start " + DateTimeOperations.print(DateTimeOperations.convert(periodStart, DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH));
      }
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue) && !DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null), CompareType.GT, periodStart, DateTimeFieldType.millisOfSecond())) {
        continue;
      }
      float estimate = estimate(issue);
      if (log.isTraceEnabled()) {
        log.trace("    Found unresolved version of issue after sprint start with estimate " + estimate);
      }
      accum += estimate;
    }
    if (log.isTraceEnabled()) {
      log.trace("Max estimate: " + accum);
    }
    return accum;
  }

  /**
   * Returns 1 per issue when there is no estimate reader, and 0 when the field has no value.
   */
  private float estimate(Entity issue) {
    if (estimationFieldValueGetter == null) {
      return 1F;
    }
    Float estimation = estimationFieldValueGetter.invoke(issue);
    return (estimation == null ? 0 : estimation);
  }
}
