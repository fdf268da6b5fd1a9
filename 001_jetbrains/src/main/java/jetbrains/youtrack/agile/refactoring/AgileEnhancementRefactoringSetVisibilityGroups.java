/*
 * Inside one transaction, gives every stored Agile board a creator and turns on its two
 * project-based flags. After the transaction block returns, it records this refactoring as applied
 * in the application metadata.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileEnhancementRefactoringSetVisibilityGroups extends Refactoring {

  public AgileEnhancementRefactoringSetVisibilityGroups() {
  }

  public void apply(final Entity metaData) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity agile : Sequence.fromIterable(QueryOperations.queryGetAll("Agile"))) {
          processAgileBoard(agile);
        }
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaData);
  }

  private void processAgileBoard(Entity agile) {
    // The creator is the leader of whichever project QueryOperations.getFirst returns from the
    // board's projects link.
    DirectedAssociationSemantics.setToOne(agile, "creator", AssociationSemantics.getToOne(QueryOperations.getFirst(AssociationSemantics.getToMany(agile, "projects")), "leader"));
    // Both flags are set to true on every board, whatever their earlier values.
    PrimitiveAssociationSemantics.set(agile, "visibleForProjectBased", true, Boolean.class);
    PrimitiveAssociationSemantics.set(agile, "updateableByProjectBased", true, Boolean.class);
  }
}
