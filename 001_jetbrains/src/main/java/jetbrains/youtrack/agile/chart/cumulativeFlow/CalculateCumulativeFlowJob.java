/*
 * Counts, for each day of a sprint's time window, how many issues sat in each board column. The
 * constructor fixes each column's index, initStartAndFinish sets the window and axis caption, and
 * calculate runs getProgress, which calls getProgressForDate once per day. The per-day count uses
 * the issues, history lookup and field prototype inherited from CalculateChartJob. calculate reads
 * start and finish, so they must be set first, and it counts as the given user under a temporary
 * server principal.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.CalculateChartJob;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class CalculateCumulativeFlowJob extends CalculateChartJob<CumulativeFlowData.Result> {
  /**
   * Maps each column entity to its position in the constructor's list. That position indexes every
   * per-day count list, matching the name and color order built in
   * CumulativeFlowData.runCalculationJob.
   */
  private Map<Entity, Integer> columns;
  private String xLabel;

  public CalculateCumulativeFlowJob(Entity cumulativeFlow, Entity user, CalculatingJob.Listener<CumulativeFlowData.Result> listener, List<Entity> columns) {
    super(AssociationSemantics.<Entity>getToOne(cumulativeFlow, "sprint"), user, listener);

    this.columns = MapSequence.fromMap(new HashMap<Entity, Integer>((int) QueryOperations.getSize(columns)));
    int index = 0;
    for (Entity column : ListSequence.fromList(columns)) {
      MapSequence.fromMap(this.columns).put(column, index++);
    }
  }

  /**
   * Both dates given: they are ordered, swapped if reversed. Finish only: a DEFAULT_SPRINT_LEN
   * window ending at finish, or at now if finish is in the future. Start only: that length from
   * start. Neither: that length ending now. Finish is then capped at now; start may still lie in
   * the future, which calculate rejects.
   */
  @Override
  protected void initStartAndFinish(Long start, Long finish) {
    xLabel = "Sprint timeline";

    if (DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      // Keeping start before finish matters because getProgress could otherwise yield no days.
      if (DateTimeOperations.compare(start, CompareType.GT, finish, DateTimeFieldType.millisOfSecond())) {
        this.start = finish;
        this.finish = start;
      } else {
        this.start = start;
        this.finish = finish;
      }
    } else if (DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      this.finish = finish;
      if (DateTimeOperations.compare(finish, CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
        xLabel = "Timeline (last two weeks)";
        this.finish = System.currentTimeMillis();
      }
      this.start = DateTimeArithmetics.minus(this.finish, SprintImpl.DEFAULT_SPRINT_LEN);
    } else if (DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      this.start = start;
      this.finish = DateTimeArithmetics.plus(this.start, SprintImpl.DEFAULT_SPRINT_LEN);
    } else {
      xLabel = "Timeline (last two weeks)";
      this.finish = System.currentTimeMillis();
      this.start = DateTimeArithmetics.minus(this.finish, SprintImpl.DEFAULT_SPRINT_LEN);
    }

    // Example: a window from Mon 00:00 to the next Mon 00:00, evaluated Wed 12:00, ends at Wed
    // 12:00, so the last day getProgress emits starts Thu 00:00.
    this.finish = Math.min(this.finish, System.currentTimeMillis());
  }

  @Override
  public CumulativeFlowData.Result calculate() {
    if (DateTimeOperations.compare(start, CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
      throw new FutureSprintException("Can't calculate cumulative flow for the sprint that starts in future");
    }

    // Maps the epoch millis of each day to its counts; insertion order keeps the days
    // chronological.
    Map<Long, List<Integer>> sprintProgress = new LinkedHashMap<Long, List<Integer>>();

    try {
      // Issue history is read as this user; the finally block clears the principal even if
      // counting throws.
      final PrincipalManager pm = (PrincipalManager) ServiceLocator.getBean("principalManager");
      pm.setTemporaryServerPrincipal(user);

      UserImpl cur = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");

      Map<DateTime, List<Integer>> progress = getProgress(cur.getTimeZone(user));
      for (DateTime date : SetSequence.fromSet(MapSequence.fromMap(progress).keySet())) {
        sprintProgress.put(DateTimeOperations.convert(date), MapSequence.fromMap(progress).get(date));
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

    return new CumulativeFlowData.Result(sprintProgress, xLabel, "Total number of tasks");
  }

  /**
   * Steps one day at a time while the day is before finish plus one day, so the finish day is
   * included. Each value counts issues at the next midnight in the user's zone, which is the end
   * of the keyed day. Example: start Mon 00:00 and finish Wed 00:00 give Mon, Tue and Wed,
   * measured at Tue, Wed and Thu 00:00.
   */
  private Map<DateTime, List<Integer>> getProgress(final DateTimeZone timezone) {
    Map<DateTime, List<Integer>> progress = MapSequence.fromMap(new LinkedHashMap<DateTime, List<Integer>>(16, 0.75f, false));

    Long date = start;
    while (DateTimeOperations.compare(date, CompareType.LT, DateTimeArithmetics.plus(finish, Period.days(1)), DateTimeFieldType.millisOfSecond())) {
      MapSequence.fromMap(progress).put(DateTimeOperations.convert(date, timezone), getProgressForDate(DateTimeOperations.with(DateTimeOperations.with(DateTimeOperations.with(DateTimeOperations.with(DateTimeOperations.convert(DateTimeArithmetics.plus(date, Period.days(1)), timezone), DateTimeFieldType.hourOfDay(), 0), DateTimeFieldType.minuteOfHour(), 0), DateTimeFieldType.secondOfMinute(), 0), DateTimeFieldType.millisOfSecond(), 0)));
      date = DateTimeArithmetics.plus(date, Period.days(1));
    }
    return progress;
  }

  /**
   * Starts with one zero slot per column. Each issue created before the cutoff is looked up as it
   * was at the cutoff, and adds one to the slot of its column-field value.
   */
  private List<Integer> getProgressForDate(final DateTime date) {
    final List<Integer> accum = ListSequence.fromList(new ArrayList<Integer>(MapSequence.fromMap(columns).count()));

    for (IMapping<Entity, Integer> state : MapSequence.fromMap(columns)) {
      ListSequence.fromList(accum).addElement(0);
    }

    for (Entity issue : Sequence.fromIterable(issues)) {
      // todo: do not check each issue each day
      // created issues
      if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "created", null), CompareType.LT, DateTimeOperations.convert(date), DateTimeFieldType.millisOfSecond())) {

        // The snapshot counts an issue in the column it held then, not in its current one.
        Entity hEntity = getHistoryIssue(issue, DateTimeOperations.convert(date));

        Entity column = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnsFieldPrototype, "CustomFieldPrototype")).getValue(hEntity, columnsFieldPrototype), "Field");
        Integer index = MapSequence.fromMap(columns).get(column);
        // Null when the value is unset or names a column not passed to the constructor; such
        // issues add nothing.
        if (index != null) {
          ListSequence.fromList(accum).setElement(index, ListSequence.fromList(accum).getElement(index) + 1);
        }
      }
    }

    return accum;
  }
}
