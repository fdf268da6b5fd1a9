/*
 * Removes every SprintBasedCumulativeFlowConfig entity and then every SprintBasedBurndownConfig
 * entity in one pass, without batching or flushing. It then records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveAgileReportConfigs extends Refactoring {

  @Override
  public void apply(Entity applicationMetaData) {
    // The query result is copied into a list first, so removals do not run while the live query is
    // being iterated.
    List<Entity> cumulativeFlowConfigs = Sequence.fromIterable(QueryOperations.queryGetAll("SprintBasedCumulativeFlowConfig")).toListSequence();
    ListSequence.fromList(cumulativeFlowConfigs).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    // Same copy-then-remove pattern, applied to the burndown configs.
    List<Entity> burndownConfigs = Sequence.fromIterable(QueryOperations.queryGetAll("SprintBasedBurndownConfig")).toListSequence();
    ListSequence.fromList(burndownConfigs).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

}
