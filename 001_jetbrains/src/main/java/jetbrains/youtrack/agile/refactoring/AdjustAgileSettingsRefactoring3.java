/*
 * Runs limit initialisation on every stored Agile board, then saves this refactoring by name in
 * the application metadata as applied.
 */
package jetbrains.youtrack.agile.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class AdjustAgileSettingsRefactoring3 extends Refactoring {

  public AdjustAgileSettingsRefactoring3() {
  }

  public void apply(final Entity metaData) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).initLimits(it);
      }
    });
    // Flushing before the marker is saved pushes every board change to the store first; the
    // refactoring is recorded only after that.
    DnqUtils.getCurrentTransientSession().flush();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaData);
  }
}
