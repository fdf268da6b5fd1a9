/*
 * Deletes every stored Burndown and CumulativeFlow entity, then records this refactoring by name
 * in the application metadata as applied.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ChartsRefactoring extends Refactoring {

  public ChartsRefactoring() {
  }

  public void apply(final Entity metaData) {
    // Each query result is walked with an explicit iterator, and every entity it yields is
    // removed; an empty result removes nothing and the marker is still saved.
    Iterator<Entity> burnDowns = Sequence.fromIterable(QueryOperations.queryGetAll("Burndown")).iterator();
    while (burnDowns.hasNext()) {
      EntityOperations.remove(burnDowns.next());
    }
    Iterator<Entity> cumulativeFlowCharts = Sequence.fromIterable(QueryOperations.queryGetAll("CumulativeFlow")).iterator();
    while (cumulativeFlowCharts.hasNext()) {
      EntityOperations.remove(cumulativeFlowCharts.next());
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaData);
  }
}
