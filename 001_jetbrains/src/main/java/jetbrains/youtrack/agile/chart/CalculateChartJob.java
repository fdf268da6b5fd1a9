/*
 * Base for background jobs that compute a sprint chart. The constructor names the job after the
 * sprint id, collects the sprint's issues, lets the subclass derive `start` and `finish` from the
 * sprint's own dates, and stores the prototype of the board's state field. Subclasses call
 * `getHistoryIssue` to read an issue as it stood at a given time.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.joda.time.DateTimeFieldType;

public abstract class CalculateChartJob<T> extends CalculatingJob<T> {

  protected Iterable<Entity> issues;

  /**
   * Set only through the subclass's `initStartAndFinish`.
   */
  protected Long start;
  protected Long finish;

  protected Entity columnsFieldPrototype;
  protected Entity user;

  public CalculateChartJob(Entity sprint, Entity user, CalculatingJob.Listener<T> listener) {
    super(listener, "Sprint chart [" + ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSprintId(sprint) + "]",
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation());

    // Issues come from `getUnsortedIssues(false, null, sprint)`, filtered through
    // `excludeSwimlanes` for the same sprint.
    issues = ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint"))
        .excludeSwimlanes(
            ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getUnsortedIssues(false, null, sprint),
            sprint);

    // Runs before `user` and `columnsFieldPrototype` are assigned, and before subclass field
    // initializers, so implementations must not rely on those.
    initStartAndFinish((Long) PrimitiveAssociationSemantics.get(sprint, "start", null), (Long) PrimitiveAssociationSemantics.get(sprint, "finish", null));

    this.user = user;

    // Follows sprint → agile → stateField → prototype.
    columnsFieldPrototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "stateField"), "prototype");
  }

  protected abstract void initStartAndFinish(Long sprintStart, Long sprintFinish);

  /**
   * Returns the issue's state as of the given date: the newest history entry not updated after it,
   * or the oldest entry if none qualifies.
   */
  protected Entity getHistoryIssue(Entity issue, final Long date) {
    // History is walked only when the issue has an `updated` value later than `date`. Otherwise,
    // for example updated 1000 and date 2000, the current entity is returned.
    if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "updated", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond()) &&
        DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "updated", null), CompareType.GT, date, DateTimeFieldType.millisOfSecond())) {
      for (Iterator<Entity> itr = ListSequence.fromList(EntityOperations.getHistory(issue)).iterator(); itr.hasNext(); ) {
        Entity historyIssue = itr.next();
        // The last history element is returned unconditionally, as is any entry with no `updated`
        // value. An empty history skips the loop and returns the current issue.
        if (!(itr.hasNext()) || DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(historyIssue, "updated", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ||
            DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(historyIssue, "updated", null), CompareType.LE, date, DateTimeFieldType.millisOfSecond())) {
          return historyIssue;
        }
      }
    }

    return issue;
  }

}
