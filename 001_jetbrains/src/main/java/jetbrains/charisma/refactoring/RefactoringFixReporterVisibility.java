/*
 * Calls setVisible with true on PredefinedField.BY for every PropertyVisibility entity, in packets
 * driven by doUnit, then records the refactoring as applied. Paging uses a skip offset over the
 * full query, which holds because the updates do not change which entities it returns.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixReporterVisibility extends Refactoring {

  @Override
  public void apply(final Entity applicationMetaData) {
    final Wrappers._int processed = new Wrappers._int(0);
    doUnit("show reporter for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(final Integer packetSize) {
        // Skips the entities already handled and takes the next packet; for example, with packets
        // of 50 and 120 done, this reads entries 120 to 169.
        final List<Entity> propertyVisibilities = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("PropertyVisibility"), processed.value), packetSize)).toListSequence();
        ListSequence.fromList(propertyVisibilities).visitAll(new IVisitor<Entity>() {
          @Override
          public void visit(final Entity it) {
            PredefinedField.BY.setVisible(it, true);
          }
        });
        // Advances the offset by the actual packet length, which is shorter than packetSize at the
        // end and zero once the skip passes the last entity.
        processed.value += QueryOperations.getSize(propertyVisibilities);
        return QueryOperations.getSize(propertyVisibilities);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
