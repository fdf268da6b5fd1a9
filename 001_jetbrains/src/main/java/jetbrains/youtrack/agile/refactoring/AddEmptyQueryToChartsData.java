/*
 * Data migration that, in one transaction, sets the query property of every stored CumulativeFlow
 * and Burndown entity to "#issues". It then records itself as applied through the
 * ApplicationMetaData instance reached from the given entity, under this refactoring's name.
 */
package jetbrains.youtrack.agile.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AddEmptyQueryToChartsData extends Refactoring {
  @Override
  public void apply(final Entity instance) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Sequence.fromIterable(QueryOperations.queryGetAll("CumulativeFlow")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity cumulativeFlow) {
            // The value is set unconditionally, so any query already stored on a chart is
            // overwritten as well.
            PrimitiveAssociationSemantics.set(cumulativeFlow, "query", "#issues", String.class);
          }
        });
        Sequence.fromIterable(QueryOperations.queryGetAll("Burndown")).visitAll(new IVisitor<Entity>() {
          public void visit(Entity burndown) {
            // Same unconditional overwrite as for cumulative flow charts.
            PrimitiveAssociationSemantics.set(burndown, "query", "#issues", String.class);
          }
        });
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(instance, "ApplicationMetaData")).saveAsAppliedRefactoring(AddEmptyQueryToChartsData.this.getName(), instance);
      }
    });
  }

}
