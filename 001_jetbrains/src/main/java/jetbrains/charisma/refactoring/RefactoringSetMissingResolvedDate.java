/*
 * Fills in the resolved timestamp for issues that are resolved by state but have a null resolved
 * property. doUnit pages through each project's issues that have no resolved value, ordered by
 * numberInProject, in packs of 100. It hands each issue to a callback and flushes after every
 * pack. The callback in apply walks the issue's history for as long as the versions remain
 * resolved. It stamps the issue with the historyUpdated time, or failing that the updated time, of
 * the last resolved version reached. The refactoring is recorded as applied after all projects are
 * done.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringSetMissingResolvedDate extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringSetMissingResolvedDate.class);

  /**
   * Paging is keyed on numberInProject rather than on an offset. Issues that get a resolved date
   * drop out of the query and unresolved ones stay in it, yet no issue is skipped or revisited.
   */
  public void doUnit(final _FunctionTypes._void_P1_E0<? super Entity> unit) {
    int totalSize = 0;
    // The projects are copied into a list first, so the outer loop runs over a fixed set while
    // each pack is flushed.
    for (Entity project : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence()) {
      // Starts at 0, so the first range begins at the value just above 0.
      long lastNumberInProject = 0;
      while (true) {
        Entity lastIssueInPack = null;
        int actualPackSize = 0;
        // Issues are filtered by null resolved and by this project, sorted ascending by
        // numberInProject, and limited to those above lastNumberInProject, taking at most 100.
        for (Entity issue : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.take(QueryOperations.query(QueryOperations.query(QueryOperations.query(null, "Issue", new And(new PropertyEqual("resolved", (Comparable) null), new LinkEqual("project", project))), "Issue", new SortByProperty(null, "numberInProject", true)), "Issue", new PropertyRange("numberInProject", PrimitiveAssociationSemantics.nextGreater(lastNumberInProject, Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class))), 100)))) {
          unit.invoke(issue);
          lastIssueInPack = issue;
          actualPackSize++;
        }
        // The flush comes before the empty check, so changes from a non-empty pack are written
        // before the cursor advances.
        DnqUtils.getCurrentTransientSession().flush();
        // An empty pack means this project has no more matching issues beyond the cursor, so the
        // loop moves to the next project.
        if (actualPackSize == 0) {
          break;
        }
        if (log.isInfoEnabled()) {
          log.info(String.format(getName() + ": another %d issues processed, %d total", actualPackSize, totalSize += actualPackSize));
        }
        // The cursor moves to the last issue handled. For example, if a pack ends at issue 250,
        // the next pack covers numbers from the value just above 250 upward.
        lastNumberInProject = (Long) PrimitiveAssociationSemantics.get(lastIssueInPack, "numberInProject", Long.class, null);
      }
    }
  }

  @Override
  public void apply(Entity applicationMetaData) {
    doUnit(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // Issues that are not resolved are left with a null resolved value.
        if (IssueStateService.isResolved(issue)) {
          Entity prevHistoryItem = issue;
          // prevHistoryItem starts at the issue itself, so if the first history entry is already
          // unresolved, the issue's own timestamps are used.
          for (Entity historyEntity : ListSequence.fromList(EntityOperations.getHistory(issue))) {
            Entity historyItem = DnqUtils.<Entity>cast(historyEntity, "Issue");
            // The walk stops at the first version that is not resolved. prevHistoryItem then holds
            // the last version that still was resolved.
            if (!(IssueStateService.isResolved(historyItem))) {
              break;
            }
            prevHistoryItem = historyItem;
          }
          // historyUpdated is preferred. If it is null, the version's updated property is used
          // instead.
          Object updated = PrimitiveAssociationSemantics.get(prevHistoryItem, "historyUpdated", null);
          updated = (updated == null ? PrimitiveAssociationSemantics.get(prevHistoryItem, "updated", null) : updated);
          PrimitiveAssociationSemantics.set(issue, "resolved", (Long) updated);
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
