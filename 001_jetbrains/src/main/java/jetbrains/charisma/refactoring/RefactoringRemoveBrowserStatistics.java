/*
 * Deletes UserAgent entities in batches sized by doUnit, flushing after each batch, then records
 * the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveBrowserStatistics extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    doUnit("%d UserAgents processed", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // No skip offset is used: flushed removals drop out of the query, so each batch takes the
        // next remaining entities.
        Iterable<Entity> take = QueryOperations.take(QueryOperations.queryGetAll("UserAgent"), count);
        int counter = 0;
        for (Entity t : Sequence.fromIterable(take)) {
          EntityOperations.remove(t);
          counter++;
        }
        DnqUtils.getCurrentTransientSession().flush();
        // Returns the number removed in this batch, which is zero once none remain.
        return counter;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
